package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.trip.model.Trip

/**
 * Captures one crash notification so it can be delivered to each TripDetectorListener in turn. The
 * event, device and trip are fixed when it is created.
 */
class TripCrashReceivedNotifier(
    val crashEvent: CrashEvent,
    val deviceInfo: DeviceInfo,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripCrashReceived(crashEvent, deviceInfo, trip)
    }
}
