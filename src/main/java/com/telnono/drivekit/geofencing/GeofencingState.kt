package com.telnono.drivekit.geofencing

/**
 * Whether the geofencing manager has been started.
 */
enum class GeofencingState {
    /**
     * IDLE until start; RUNNING until stop.
     */
    IDLE,
    RUNNING
}
