package com.telnono.drivekit.shared.model

/**
 * The mode DriveKit detects trips in.
 */
enum class DKConfigurationMode {
    /**
     * Same names as DriveModeEntity, in the same order.
     */
    SENSOR,
    ASSISTED,
    MULTIDRIVER
}
