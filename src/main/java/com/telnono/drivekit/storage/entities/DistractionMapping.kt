/*
 * Converts distractions between the Distraction model and DistractionEntity. The trip link and the
 * send state exist only on the entity, so the caller supplies tripId, and state defaults to
 * UNSENT.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.common.buildKey
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripType
import com.telnono.drivekit.network.implementation.ngp.model.toEventType

/**
 * Drops remoteId, tripId and state, which the Distraction model does not carry.
 */
internal fun DistractionEntity.toDistractionModel(): Distraction =
    Distraction(id = id, type = type.toDistractionType(), duration = duration, timestamp = timestamp)

/**
 * The remote key is built here with the same buildKey arguments that the entity uses for its own
 * fallback.
 */
internal fun Distraction.toDistractionEntity(tripId: Long, state: EntityState = EntityState.UNSENT): DistractionEntity =
    DistractionEntity(
        id = id,
        remoteId = buildKey(
            priority = timestamp,
            ngpTripType = NgpTripType.DIST_EVENT,
            subType = type.toEventType()
        ),
        tripId = tripId,
        type = type.toDistractionTypeEntity(),
        duration = duration,
        timestamp = timestamp,
        state = state
    )
