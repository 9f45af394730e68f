package com.telnono.drivekit.distractions.detectors

/**
 * Whether a distraction detector is monitoring.
 */
enum class DetectorState {
    /**
     * AwakeDetector starts only from IDLE and stops only from RUNNING.
     */
    IDLE,
    RUNNING
}
