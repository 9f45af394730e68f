/*
 * Converts a state-machine transition into a TripTransition. An idle source becomes null, and an
 * idle destination becomes INVALID when isIdleAwaitingNetwork holds, otherwise FINISHED.
 */
package com.telnono.drivekit.trip.model

import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.trip.extensions.isIdleAwaitingNetwork

internal fun StateTransition2<TripState, TripEvent>.toTripTransition(): TripTransition = TripTransition(
    source.toNullableTripStatus(),
    destination.toTripStatus(isIdleAwaitingNetwork()),
    event,
    timestamp
)
