package com.telnono.drivekit.trip.tripofflinedetector

import com.telnono.drivekit.trip.model.Trip

/**
 * Receives the begin and end of trips recorded by the offline trip detector.
 */
interface TripOfflineDetectorListener {

    /**
     * Given the trip as returned by insertTrip, with its id.
     */
    fun onTripOfflineDetectorBegin(trip: Trip)

    fun onTripOfflineDetectorEnd(trip: Trip)
}
