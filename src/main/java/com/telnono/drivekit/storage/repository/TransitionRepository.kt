/*
 * Declares trip transition storage: onStateTransition and saveTransition take the StateTransition2
 * that StateMachine.transitionTo returns, while insertTransition and getTransitions work with
 * TripTransition.
 */
package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripTransition

internal interface TransitionRepository {

    fun onStateTransition(transition: StateTransition2<TripState, TripEvent>, tripId: Long)

    fun getTransitions(tripId: Long): List<TripTransition>

    fun insertTransition(transition: TripTransition, tripId: Long)

    fun saveTransition(transition: StateTransition2<TripState, TripEvent>, tripId: Long)
}
