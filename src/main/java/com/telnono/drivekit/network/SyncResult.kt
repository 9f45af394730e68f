package com.telnono.drivekit.network

/**
 * Outcome of synchronizing one trip: its data was sent, or there was nothing (yet) to send.
 */
enum class SyncResult {
    SUCCESS,
    /**
     * Returned while the trip's start or stop is only possible so far.
     */
    SKIPPED
}
