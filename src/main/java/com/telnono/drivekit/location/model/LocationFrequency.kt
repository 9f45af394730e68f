package com.telnono.drivekit.location.model

/**
 * Rate of location updates: none, a slow background rate, or the fast rate used during trips.
 */
enum class LocationFrequency {
    /**
     * Declared slowest first, so ordinal and compareTo rise with the update rate.
     */
    DISABLED,
    SLOW,
    FAST
}
