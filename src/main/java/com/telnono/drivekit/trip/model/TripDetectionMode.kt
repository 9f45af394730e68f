package com.telnono.drivekit.trip.model

import com.squareup.moshi.JsonClass

/**
 * Serialized by name via TripDetectionModeAdapter, not by a generated adapter.
 */
@JsonClass(generateAdapter = false)
enum class TripDetectionMode {
    /**
     * Renaming a constant changes its JSON text and breaks reading stored values.
     */
    AUTOMATIC,
    MANUAL
}
