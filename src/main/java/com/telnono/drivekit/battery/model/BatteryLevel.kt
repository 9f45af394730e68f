package com.telnono.drivekit.battery.model

/**
 * Battery mode: LOW once the level falls under the configured low battery threshold.
 */
enum class BatteryLevel {
    /**
     * NORMAL covers levels at or above the threshold.
     */
    NORMAL,
    LOW
}
