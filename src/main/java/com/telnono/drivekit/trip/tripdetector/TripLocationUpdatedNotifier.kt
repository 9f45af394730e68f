package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.trip.model.Trip

/**
 * Captures one location update so it can be passed to each TripDetectorListener. The location and
 * trip are fixed when it is created.
 */
class TripLocationUpdatedNotifier(
    val location: Location,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripLocationUpdated(location, trip)
    }
}
