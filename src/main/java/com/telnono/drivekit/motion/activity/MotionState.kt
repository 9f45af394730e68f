package com.telnono.drivekit.motion.activity

/**
 * Whether activity recognition is running.
 */
enum class MotionState {
    /**
     * The managers start only from IDLE and stop only from RUNNING.
     */
    IDLE,
    RUNNING
}
