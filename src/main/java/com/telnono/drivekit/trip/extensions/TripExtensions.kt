package com.telnono.drivekit.trip.extensions

import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.octokit.common.oneOf

/**
 * Returns whether a state transition ends in [TripState.IDLE], coming either from
 * [TripState.POSSIBLE_START] or from an event that forbids the network.
 */
internal fun <State : TripState, Event : TripEvent>
        /**
         * Both conditions require the destination to be IDLE; a POSSIBLE_START source counts
         * whatever the event, while the forbidden-network events count from any source.
         */
        StateTransition2<State, Event>.isIdleAwaitingNetwork(): Boolean =
    (source == TripState.POSSIBLE_START || event oneOf arrayOf(
        TripEvent.NETWORK_FORBIDDEN,
        TripEvent.NETWORK_DEVICE_FORBIDDEN
    )) && destination == TripState.IDLE
