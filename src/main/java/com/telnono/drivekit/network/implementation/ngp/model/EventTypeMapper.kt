/*
 * Maps distraction, crash, activity and connectivity values onto NgpSchema. Each function is an
 * exhaustive when with no else, so a new source constant fails to compile until it is mapped.
 */
package com.telnono.drivekit.network.implementation.ngp.model

import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.DistractionType2
import com.telnono.drivekit.trip.model.ConnectivityState

internal fun DistractionType.toEventType(): NgpSchema =
    when (this) {
        DistractionType.AWAKE -> NgpSchema.AWAKE
        DistractionType.CALL_HANDHELD -> NgpSchema.CALL_HANDHELD
        DistractionType.CALL_HANDSFREE -> NgpSchema.CALL_HANDSFREE
        DistractionType.HANDLING -> NgpSchema.HANDLING
        DistractionType.UNLOCK -> NgpSchema.UNLOCK
    }

internal fun CrashEntityType.toEventType(): NgpSchema =
    when (this) {
        CrashEntityType.NORMAL -> NgpSchema.NORMAL
        CrashEntityType.MINI -> NgpSchema.MINI
    }

/**
 * Mirrors the DistractionType mapping above branch for branch. Keep both in step so either source
 * type yields the same NgpSchema.
 */
internal fun DistractionType2.toEventType(): NgpSchema =
    when (this) {
        DistractionType2.AWAKE -> NgpSchema.AWAKE
        DistractionType2.CALL_HANDHELD -> NgpSchema.CALL_HANDHELD
        DistractionType2.CALL_HANDSFREE -> NgpSchema.CALL_HANDSFREE
        DistractionType2.HANDLING -> NgpSchema.HANDLING
        DistractionType2.UNLOCK -> NgpSchema.UNLOCK
    }

/**
 * Returns null for DRIVE and PARK, which get no schema, so callers must skip or handle null.
 * SWERVE becomes SPRINTING and ACCELERATION becomes HARSH_ACCELERATION rather than same-named
 * constants.
 */
internal fun ActivityType.toEventType(): NgpSchema? =
    when (this) {
        ActivityType.ACCELERATION -> NgpSchema.HARSH_ACCELERATION
        ActivityType.BRAKING -> NgpSchema.HARD_BRAKING
        ActivityType.CORNERING -> NgpSchema.CORNERING
        ActivityType.DRIVE -> null
        ActivityType.PARK -> null
        ActivityType.SWERVE -> NgpSchema.SPRINTING
    }

/**
 * ONLINE maps to CHUNK, not to a same-named constant; ConnectivityState below uses the identical
 * mapping.
 */
internal fun ConnectivityEntity.toEventType(): NgpSchema =
    when (this) {
        ConnectivityEntity.ONLINE -> NgpSchema.CHUNK
        ConnectivityEntity.OFFLINE -> NgpSchema.OFFLINE
    }

internal fun ConnectivityState.toEventType(): NgpSchema =
    when (this) {
        ConnectivityState.ONLINE -> NgpSchema.CHUNK
        ConnectivityState.OFFLINE -> NgpSchema.OFFLINE
    }
