/*
 * Holds one trip record. When no remoteId is supplied, one is derived at construction from the
 * start time and the connectivity type.
 */
package com.telnono.drivekit.trip.model

import android.os.SystemClock
import com.telnono.drivekit.common.Coordinate
import com.telnono.drivekit.common.SendState
import com.telnono.drivekit.common.buildKey
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripType
import com.telnono.drivekit.network.implementation.ngp.model.toEventType
import com.telnono.octokit.common.Version
import java.util.TimeZone

/**
 * Defaults are evaluated at each construction, so systemUptime reads the elapsed-realtime clock
 * and timezone takes the device default at the moment the Trip is created.
 */
data class Trip(
    var id: Long? = null,
    var remoteId: Long = -1L,
    var deviceId: String? = null,
    var deviceFw: Version? = null,
    var deviceBatteryLevel: Int? = null,
    var origin: Coordinate? = null,
    var systemUptime: Long = SystemClock.elapsedRealtime(),
    var startTime: Long,
    var endTime: Long? = null,
    var timezone: TimeZone? = TimeZone.getDefault(),
    var type: ConnectivityState = ConnectivityState.ONLINE,
    var mode: DriveMode,
    var status: TripStatus,
    var synchronizationState: SendState = SendState.UNSENT,
) {
    init {
        // A negative remoteId, including the -1 default, counts as unset. It is replaced by a key
        // built from startTime, the TRIP type and the event type mapped from type, while any value
        // of 0 or above is kept.
        if (remoteId < 0L)
            remoteId = buildKey(startTime, NgpTripType.TRIP, type.toEventType())
    }
}
