package com.telnono.drivekit.motion.sensor

/**
 * Whether motion sampling is running.
 */
enum class MotionState {
    IDLE,
    /**
     * Only two states exist; there is no paused or failed state.
     */
    RUNNING
}
