package com.telnono.drivekit.network.implementation.droveu.model

/**
 * State of a trip on the Droveu backend.
 */
enum class DroveuTripState {
    STARTED,
    /**
     * Only two states exist: a trip is either started or finished.
     */
    FINISHED
}
