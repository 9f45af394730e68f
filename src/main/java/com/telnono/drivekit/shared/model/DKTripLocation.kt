/*
 * Exposes stored location rows to public callers: toDKTripLocation copies every field of a
 * LocationEntity one to one into a DKTripLocation, with no conversion or filtering, so any
 * sentinel values the entity holds pass through unchanged.
 */
package com.telnono.drivekit.shared.model

import com.telnono.drivekit.storage.entities.LocationEntity

/**
 * A stored trip location as DriveKit's public calls return it. Accuracies, bearing and speed are
 * -1 when unknown.
 */
data class DKTripLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
    val bearing: Float,
    val bearingAccuracy: Float,
    val speed: Float,
    val speedAccuracy: Float,
    val timestamp: Long
)

/**
 * A field added to either class is not carried over unless it is also added here.
 */
internal fun LocationEntity.toDKTripLocation(): DKTripLocation =
    DKTripLocation(
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        horizontalAccuracy = horizontalAccuracy,
        verticalAccuracy = verticalAccuracy,
        bearing = bearing,
        bearingAccuracy = bearingAccuracy,
        speed = speed,
        speedAccuracy = speedAccuracy,
        timestamp = timestamp
    )
