package com.telnono.drivekit.shared.model

/**
 * Whether trips are detected automatically or started and stopped by hand.
 */
enum class DKTripDetectionMode {
    /**
     * The names are the only payload; no stored value is attached.
     */
    AUTOMATIC,
    MANUAL
}
