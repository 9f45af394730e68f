package com.telnono.drivekit.location

/**
 * Whether the location manager has been started.
 */
enum class LocationManagerState {
    IDLE,
    /**
     * Set to RUNNING only once start completes.
     */
    RUNNING
}
