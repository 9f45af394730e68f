package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.trip.model.Trip

/**
 * Captures a started trip, so each TripDetectorListener can be told.
 */
class TripStartedNotifier(val trip: Trip) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripStarted(trip)
    }
}
