/*
 * Records one trip status change. A null source means the change started from idle.
 */
package com.telnono.drivekit.trip.model

internal data class TripTransition(
    val source: TripStatus?,
    val destination: TripStatus,
    val event: TripEvent,
    val timestamp: Long
)
