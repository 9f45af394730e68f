package com.telnono.drivekit.trip.model

/**
 * The stored status of a trip; an ended trip is FINISHED, or INVALID when it never really started.
 */
enum class TripStatus {
    /**
     * TripOfflineDetector treats these first three as an ONLINE trip still in progress.
     */
    POSSIBLE_START,
    TRIP,
    POSSIBLE_STOP,
    FINISHED,
    INVALID
}
