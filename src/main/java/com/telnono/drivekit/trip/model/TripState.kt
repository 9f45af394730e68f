package com.telnono.drivekit.trip.model

/**
 * The states of the trip state machine.
 */
enum class TripState {
    /**
     * IDLE has no TripStatus twin; the other three share names with TripStatus.
     */
    IDLE,
    POSSIBLE_START,
    TRIP,
    POSSIBLE_STOP
}
