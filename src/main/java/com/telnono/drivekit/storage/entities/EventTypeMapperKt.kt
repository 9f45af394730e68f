/*
 * Maps detector event types to stored activity types and back, value for value by name, and both
 * functions are visible only inside the module.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.eventdetector.model.EventType

/**
 * The when is exhaustive, so a new EventType value must be mapped here before the code compiles.
 */
internal fun EventType.toEntityEventType(): ActivityType {
    return when (this) {
        EventType.ACCELERATION -> ActivityType.ACCELERATION
        EventType.BRAKING -> ActivityType.BRAKING
        EventType.CORNERING -> ActivityType.CORNERING
        EventType.SWERVE -> ActivityType.SWERVE
        EventType.DRIVE -> ActivityType.DRIVE
        EventType.PARK -> ActivityType.PARK
    }
}

/**
 * Inverse of toEntityEventType, so converting a type there and back returns the input.
 */
internal fun ActivityType.toEventType(): EventType {
    return when (this) {
        ActivityType.ACCELERATION -> EventType.ACCELERATION
        ActivityType.BRAKING -> EventType.BRAKING
        ActivityType.CORNERING -> EventType.CORNERING
        ActivityType.SWERVE -> EventType.SWERVE
        ActivityType.DRIVE -> EventType.DRIVE
        ActivityType.PARK -> EventType.PARK
    }
}
