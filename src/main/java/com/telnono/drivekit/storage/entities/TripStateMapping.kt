/*
 * Translates trip states between three types: the state machine's TripState, the detailed
 * TripStatus and the stored TripEntityStatus. The entity enum has two idle variants, FINISHED and
 * INVALID. Going from TripState therefore needs the transition to choose between them, while
 * TripStatus maps one to one. Reading back, toTripState folds both idle variants into IDLE and
 * loses the difference, whereas toTripStateDetail keeps it.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.trip.extensions.isIdleAwaitingNetwork
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripStatus

internal fun TripState.toTripStateEntity(transition: StateTransition2<TripState, TripEvent>): TripEntityStatus =
    when (this) {
        TripState.POSSIBLE_START -> TripEntityStatus.POSSIBLE_START
        TripState.TRIP -> TripEntityStatus.TRIP
        TripState.POSSIBLE_STOP -> TripEntityStatus.POSSIBLE_STOP
        // IDLE becomes INVALID when isIdleAwaitingNetwork returns true for the transition, and
        // FINISHED otherwise. The result depends on the whole transition, not only on this state.
        TripState.IDLE -> if (transition.isIdleAwaitingNetwork()) TripEntityStatus.INVALID else TripEntityStatus.FINISHED
    }

internal fun TripStatus.toTripStateEntity(): TripEntityStatus =
    when (this) {
        TripStatus.POSSIBLE_START -> TripEntityStatus.POSSIBLE_START
        TripStatus.TRIP -> TripEntityStatus.TRIP
        TripStatus.POSSIBLE_STOP -> TripEntityStatus.POSSIBLE_STOP
        TripStatus.FINISHED -> TripEntityStatus.FINISHED
        TripStatus.INVALID -> TripEntityStatus.INVALID
    }

internal fun TripEntityStatus.toTripState(): TripState =
    when (this) {
        TripEntityStatus.POSSIBLE_START -> TripState.POSSIBLE_START
        TripEntityStatus.TRIP -> TripState.TRIP
        TripEntityStatus.POSSIBLE_STOP -> TripState.POSSIBLE_STOP
        TripEntityStatus.FINISHED -> TripState.IDLE
        TripEntityStatus.INVALID -> TripState.IDLE
    }

internal fun TripEntityStatus.toTripStateDetail(): TripStatus =
    when (this) {
        TripEntityStatus.POSSIBLE_START -> TripStatus.POSSIBLE_START
        TripEntityStatus.TRIP -> TripStatus.TRIP
        TripEntityStatus.POSSIBLE_STOP -> TripStatus.POSSIBLE_STOP
        TripEntityStatus.FINISHED -> TripStatus.FINISHED
        TripEntityStatus.INVALID -> TripStatus.INVALID
    }
