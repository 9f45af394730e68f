package com.telnono.drivekit.bluetooth.multidriver

import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest

/**
 * Told about the connection requests the multidriver manager fires and how each one ends.
 */
interface MultidriverListener {

    /**
     * Every callback has an empty default, so a listener overrides only what it needs.
     */
    fun onMultidriverConnectionRequest(request: ConnectionRequest) {}

    fun onMultidriverConnectionRequestAccepted(request: ConnectionRequest) {}

    fun onMultidriverConnectionRequestDiscarded(request: ConnectionRequest) {}

    fun onMultidriverConnectionRequestProximityLost(request: ConnectionRequest) {}
}
