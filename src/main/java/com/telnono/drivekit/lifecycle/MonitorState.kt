package com.telnono.drivekit.lifecycle

/**
 * Whether the lifecycle monitor forwards events to its listeners.
 */
enum class MonitorState {
    IDLE,
    /**
     * Events reach listeners only while RUNNING.
     */
    RUNNING
}
