package com.telnono.drivekit.trip.tripdetector

/**
 * Whether the trip detector has been started.
 */
enum class TripDetectorState {
    /**
     * The detector's own run state, separate from the TripState of a trip.
     */
    IDLE,
    RUNNING
}
