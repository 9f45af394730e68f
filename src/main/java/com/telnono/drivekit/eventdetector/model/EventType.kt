package com.telnono.drivekit.eventdetector.model

/**
 * Driving events reported by the detectors and the tags.
 */
enum class EventType {
    /**
     * Serialized by name. The detection library's codes 0-2 only reach the first three constants.
     */
    ACCELERATION,
    BRAKING,
    CORNERING,
    SWERVE,
    DRIVE,
    PARK
}
