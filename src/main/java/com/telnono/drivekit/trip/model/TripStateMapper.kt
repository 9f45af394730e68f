/*
 * Converts state-machine states into the trip statuses that get stored.
 */
package com.telnono.drivekit.trip.model

/**
 * IDLE has no status of its own: it becomes INVALID when the caller flags the trip as invalid, and
 * FINISHED otherwise.
 */
internal fun TripState.toTripStatus(isInvalid: Boolean): TripStatus = when (this) {
    TripState.IDLE -> if (isInvalid) TripStatus.INVALID else TripStatus.FINISHED
    TripState.POSSIBLE_START -> TripStatus.POSSIBLE_START
    TripState.TRIP -> TripStatus.TRIP
    TripState.POSSIBLE_STOP -> TripStatus.POSSIBLE_STOP
}

/**
 * Same mapping, except that IDLE yields null, which is what a transition's source uses when it
 * starts from idle.
 */
internal fun TripState.toNullableTripStatus(): TripStatus? = when (this) {
    TripState.IDLE -> null
    TripState.POSSIBLE_START -> TripStatus.POSSIBLE_START
    TripState.TRIP -> TripStatus.TRIP
    TripState.POSSIBLE_STOP -> TripStatus.POSSIBLE_STOP
}
