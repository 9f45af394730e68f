package com.telnono.drivekit.shared.model

/**
 * The distractions a trip can monitor.
 */
enum class DKDistractionType {
    /**
     * Same names as DistractionType2, in the same order.
     */
    AWAKE,
    CALL_HANDHELD,
    CALL_HANDSFREE,
    HANDLING,
    UNLOCK
}
