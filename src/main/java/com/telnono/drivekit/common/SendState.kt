package com.telnono.drivekit.common

/**
 * How much of a record has been sent to the backend.
 */
enum class SendState {
    UNSENT,
    /**
     * Some, but not all, of the record has reached the backend.
     */
    PARTIAL,
    SENT
}
