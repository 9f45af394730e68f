/*
 * Converts between the location model and the stored LocationEntity field for field; the trip link
 * and the flags exist only on the storage side.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.location.model.Location

/**
 * Passes systemUptime from the model, so the entity's elapsedRealtime default is not used here.
 * The id is left null for Room to assign. tripId is required, while valid, processed and state
 * default to true, true and UNSENT.
 */
fun Location.toLocationEntity(
        tripId: Long,
        valid: Boolean = true,
        processed: Boolean = true,
        state: EntityState = EntityState.UNSENT
): LocationEntity {
    return LocationEntity(
            tripId = tripId,
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            horizontalAccuracy = horizontalAccuracy,
            verticalAccuracy = verticalAccuracy,
            bearing = bearing,
            bearingAccuracy = bearingAccuracy,
            speed = speed,
            speedAccuracy = speedAccuracy,
            systemUptime = systemUptime,
            timestamp = timestamp,
            valid = valid,
            processed = processed,
            state = state
    )
}

/**
 * Drops id, tripId, valid, processed and state, so only the sensor readings and both times survive
 * a round trip.
 */
@Suppress("WeakerAccess")
fun LocationEntity.toLocation(): Location {
    return Location(
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            horizontalAccuracy = horizontalAccuracy,
            verticalAccuracy = verticalAccuracy,
            bearing = bearing,
            bearingAccuracy = bearingAccuracy,
            speed = speed,
            speedAccuracy = speedAccuracy,
            systemUptime = systemUptime,
            timestamp = timestamp
    )
}
