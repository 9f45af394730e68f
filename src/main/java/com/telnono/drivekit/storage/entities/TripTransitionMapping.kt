/*
 * Converts stored trip transitions to and from two forms: the state machine's StateTransition2 and
 * the TripTransition model. The state-machine path goes through the coarse TripState, so FINISHED
 * and INVALID both load as IDLE. The model path keeps the detailed TripStatus and a null source.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripTransition

internal fun TripTransitionEntity.toTransitionState(): StateTransition2<TripState, TripEvent> =
    StateTransition2<TripState, TripEvent>(
        source?.toTripState() ?: TripState.IDLE,
        event.toTripEventType(),
        destination.toTripState(),
        timestamp
    )

internal fun StateTransition2<TripState, TripEvent>.toTransitionEntity(tripId: Long): TripTransitionEntity =
    TripTransitionEntity(
        tripId = tripId,
        source = source.toTripStateEntity(this),
        destination = destination.toTripStateEntity(this),
        event = event.toEntityEventType(),
        timestamp = timestamp
    )

internal fun TripTransitionEntity.toTransitionModel(): TripTransition =
    TripTransition(
        source = source?.toTripStateDetail(),
        destination = destination.toTripStateDetail(),
        event = event.toTripEventType(),
        timestamp = timestamp
    )

internal fun TripTransition.toTransitionEntity(tripId: Long): TripTransitionEntity =
    TripTransitionEntity(
        tripId = tripId,
        source = source?.toTripStateEntity(),
        destination = destination.toTripStateEntity(),
        event = event.toEntityEventType(),
        timestamp = timestamp
    )
