/*
 * Converts crash records between the event model and the Room entity. Reading drops the
 * storage-only fields, deviceId, tripId and state. Writing takes them as arguments instead.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.eventdetector.model.CrashEvent

/**
 * Mapper functions between [CrashEvent] and [CrashEntity]
 */
internal fun CrashEntity.toEventModel() =
    CrashEvent(
        id = entityId,
        type = type.toCrashType(),
        buffer = buffer,
        timestamp = timestamp
    )

/**
 * Any of the three storage fields the caller does not pass is written as its default. A crash read
 * from storage and written back therefore loses its device and trip ids and returns to UNSENT.
 */
internal fun CrashEvent.toCrashEntity(
    deviceId: String? = null,
    tripId: Long? = null,
    state: EntityState = EntityState.UNSENT
) =
    CrashEntity(
        entityId = id,
        deviceId = deviceId,
        tripId = tripId,
        type = type.toEntity(),
        buffer = buffer,
        timestamp = timestamp,
        state = state
    )
