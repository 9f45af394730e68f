package com.telnono.drivekit.bluetooth.multidriver

/**
 * Whether the multidriver manager is listening to the trip detector and the connection manager.
 */
enum class MultiDriverState {
    /**
     * While IDLE, no trip or connection events reach the manager.
     */
    IDLE,
    RUNNING
}
