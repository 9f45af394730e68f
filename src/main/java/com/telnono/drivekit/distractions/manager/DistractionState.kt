package com.telnono.drivekit.distractions.manager

/**
 * Whether the distraction manager is monitoring.
 */
enum class DistractionState {
    /**
     * IDLE until the manager is started; RUNNING while it monitors.
     */
    IDLE,
    RUNNING
}
