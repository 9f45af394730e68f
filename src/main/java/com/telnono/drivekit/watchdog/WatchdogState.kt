package com.telnono.drivekit.watchdog

/**
 * Whether the watchdog timer is running.
 */
internal enum class WatchdogState {
    /**
     * Only the timer's run state; it holds no trip or root result.
     */
    IDLE,
    RUNNING
}
