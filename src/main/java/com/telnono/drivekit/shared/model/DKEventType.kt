package com.telnono.drivekit.shared.model

/**
 * The driving events a trip can monitor.
 */
enum class DKEventType {
    /**
     * Same names as ActivityType but in a different order, so map by name, never by ordinal.
     */
    ACCELERATION,
    BRAKING,
    CORNERING,
    DRIVE,
    PARK,
    SWERVE
}
