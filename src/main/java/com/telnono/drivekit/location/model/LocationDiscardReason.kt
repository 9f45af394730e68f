package com.telnono.drivekit.location.model

/**
 * Why a location was not accepted.
 */
enum class LocationDiscardReason {
    /**
     * Adding a constant breaks exhaustive when expressions over this enum until they handle it.
     */
    TOO_OLD,
    TOO_HIGH,
    LOW_ACCURACY,
    TOO_FAST,
    NO_SPEED_NO_BEARING
}
