package com.telnono.drivekit.motion.sensor

/**
 * Whether the sampling frequency detector is measuring.
 */
enum class DetectorState {
    IDLE,
    /**
     * Only two states exist; there is no paused or failed state.
     */
    RUNNING
}
