package com.telnono.drivekit.trip.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps TripDetectionMode to and from its exact constant name.
 */
internal object TripDetectionModeAdapter {

    /**
     * Matching is exact and case-sensitive; an unknown name throws NoSuchElementException from
     * first().
     */
    @FromJson
    fun fromJson(name: String): TripDetectionMode =
            TripDetectionMode.entries.first { it.name == name }

    @ToJson
    fun toJson(tripDetectionMode: TripDetectionMode): String =
            tripDetectionMode.name
}
