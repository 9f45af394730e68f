package com.telnono.drivekit.trip.model

/**
 * The configuration mode a trip was recorded in.
 */
enum class DriveMode {
    /**
     * Trips opened by OfflineTripDetectorHelper.newTrip are always SENSOR.
     */
    SENSOR,
    ASSISTED,
    MULTIDRIVER
}
