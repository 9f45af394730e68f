package com.telnono.drivekit.trip.model

/**
 * Whether a trip was recorded online or by the offline trip detector.
 */
enum class ConnectivityState {
    /**
     * While the last ONLINE trip is still open, no OFFLINE trip is started.
     */
    ONLINE,
    OFFLINE
}
