package com.telnono.drivekit.watchdog

import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.utils.root.RootPermissionInfo

/**
 * Every callback has an empty default body, so an implementer only overrides what it handles.
 */
interface WatchdogListener {

    /** Called once a trip left unfinished by an earlier run has been ended. */
    fun onOrphanTripEnded(tripId: Long, type: ConnectivityState) {}

    /** Called with the root checks that failed on this device. */
    fun onRootPermissionsDetected(failedChecks: List<RootPermissionInfo>) {}
}
