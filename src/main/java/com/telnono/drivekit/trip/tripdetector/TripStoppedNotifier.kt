package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.trip.model.Trip

/**
 * Captures a stopped trip, so each TripDetectorListener can be told.
 */
class TripStoppedNotifier(val trip: Trip) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripStopped(trip)
    }
}
