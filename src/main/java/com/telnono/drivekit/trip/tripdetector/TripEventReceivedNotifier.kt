package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.trip.model.Trip

/**
 * Captures one detected event so it can be delivered to each TripDetectorListener in turn. The
 * event, device and trip are fixed at creation, so each listener sees the same values.
 */
class TripEventReceivedNotifier(
    val detectedEvent: DetectedEvent,
    val deviceInfo: DeviceInfo,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripEventReceived(detectedEvent, deviceInfo, trip)
    }
}
