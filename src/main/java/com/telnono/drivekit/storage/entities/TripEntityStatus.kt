package com.telnono.drivekit.storage.entities

/**
 * The stored status of a trip; [value] is the column value.
 */
enum class TripEntityStatus(val value: Int) {
    /**
     * CleanupDao binds INVALID.value directly, so these numbers must match the stored rows.
     */
    POSSIBLE_START(0),
    TRIP(1),
    POSSIBLE_STOP(2),
    FINISHED(3),
    INVALID(4)
}
