package com.telnono.drivekit.shared.model

/**
 * The crash types a trip can monitor.
 */
enum class DKCrashType {
    /**
     * Same names as CrashEntityType, in the same order.
     */
    NORMAL,
    MINI
}
