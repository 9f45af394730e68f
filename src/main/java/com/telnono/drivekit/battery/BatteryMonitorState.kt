package com.telnono.drivekit.battery

/**
 * Whether the battery monitor is stopped or watching battery changes.
 */
enum class BatteryMonitorState {
    IDLE,
    RUNNING
}
