package com.telnono.drivekit.network.model

/**
 * Outcome of a backend command, reported back to the backend.
 */
enum class NetworkCommandResult {
    /**
     * Reported back for each command handled; there is no partial outcome.
     */
    COMPLETE,
    FAILURE
}
