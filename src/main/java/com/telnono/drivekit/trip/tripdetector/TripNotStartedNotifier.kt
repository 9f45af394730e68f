package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.trip.model.Trip

/**
 * Captures a trip that did not start, so each TripDetectorListener can be told.
 */
class TripNotStartedNotifier(val trip: Trip) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripNotStarted(trip)
    }
}
