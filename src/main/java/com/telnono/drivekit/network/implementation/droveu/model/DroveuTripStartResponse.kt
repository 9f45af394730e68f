package com.telnono.drivekit.network.implementation.droveu.model

/**
 * Answer to a trip start: the trip's id on the Droveu backend.
 */
data class DroveuTripStartResponse(
    val tripId: Long,
)
