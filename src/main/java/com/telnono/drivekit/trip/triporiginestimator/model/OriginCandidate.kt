package com.telnono.drivekit.trip.triporiginestimator.model

import com.telnono.drivekit.common.Coordinate

/**
 * A place the trip may have started from, with where it came from and when it was seen.
 */
data class OriginCandidate(
    val coordinate: Coordinate,
    val source: OriginSource,
    val timestamp: Long
)
