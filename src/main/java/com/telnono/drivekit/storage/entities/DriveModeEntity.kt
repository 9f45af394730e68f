package com.telnono.drivekit.storage.entities

/**
 * The stored mode of a trip; [value] equals the constant's name.
 */
enum class DriveModeEntity(val value: String) {
    /**
     * Same names as DKConfigurationMode, so the two map by name.
     */
    SENSOR("SENSOR"),
    ASSISTED("ASSISTED"),
    MULTIDRIVER("MULTIDRIVER")
}
