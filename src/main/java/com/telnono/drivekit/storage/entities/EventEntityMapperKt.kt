/*
 * Converts between the detector's DetectedEvent and the stored EventEntity, splitting each
 * AccelerationSample into three axis columns on write and rebuilding the samples from those
 * columns on read.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.DetectedEvent

/**
 * Leaves id null so Room assigns it on insert. The storage-only fields come from the parameters
 * and default to no device, no trip and UNSENT.
 */
fun DetectedEvent.toEventEntity(
        deviceId: String? = null,
        tripId: Long? = null,
        state: EntityState = EntityState.UNSENT
): EventEntity {
    return EventEntity(
            type = type.toEntityEventType(),
            meanValueX = meanValue.x,
            meanValueY = meanValue.y,
            meanValueZ = meanValue.z,
            maxValueX = maxValue.x,
            maxValueY = maxValue.y,
            maxValueZ = maxValue.z,
            duration = duration,
            startSpeed = startSpeed,
            endSpeed = endSpeed,
            timestamp = timestamp,
            deviceId = deviceId,
            tripId = tripId,
            state = state
    )
}

/**
 * Drops id, deviceId, tripId and state, so an entity rebuilt from the result loses them, while
 * every other field round-trips unchanged.
 */
fun EventEntity.toEventModel(): DetectedEvent {
    return DetectedEvent(
            type = type.toEventType(),
            meanValue = AccelerationSample(meanValueX, meanValueY, meanValueZ),
            maxValue = AccelerationSample(maxValueX, maxValueY, maxValueZ),
            duration = duration,
            startSpeed = startSpeed,
            endSpeed = endSpeed,
            timestamp = timestamp
    )
}
