package com.telnono.drivekit.bluetooth.multidriver

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.octokit.observers.ListenedBy

/**
 * Picks which of several drivers' devices a trip belongs to, by offering connection requests to
 * its listeners.
 */
interface MultiDriverManager : ListenedBy<MultidriverListener> {

    /** False while the algorithm is disabled after a discarded request. */
    val isAlgorithmEnabled: Boolean

    /** The multidriver capable device that is connected and ready, if any. */
    val connectedDevice: DeviceInfo?

    fun start()

    fun stop()

    /**
     * listener, when given, receives the Result of the request; pass null to ignore it.
     */
    fun requestConnection(request: ConnectionRequest, listener: ((Result<Unit>) -> Unit)?)

    fun discardConnectionRequest(request: ConnectionRequest, listener: ((Result<Unit>) -> Unit)?)

    fun hasConnectedDevice(): Boolean

    fun isAnyDeviceReady(): Boolean

    /**
     * Same as isAlgorithmEnabled, so it is false while disabled after a discarded request.
     */
    fun isMultiDriverActive(): Boolean = isAlgorithmEnabled

    /** A stored device is ready to tell the drivers apart. */
    fun hasMultipleDrivers(): Boolean = isAnyDeviceReady()

    /** A ready device is already connected. */
    fun isMultiDriverReady(): Boolean = hasConnectedDevice()
}
