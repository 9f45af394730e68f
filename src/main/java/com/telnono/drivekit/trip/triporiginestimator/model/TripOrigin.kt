/*
 * Pairs a coordinate and an origin kind with the timestamp that makes it time-identifiable.
 */
package com.telnono.drivekit.trip.triporiginestimator.model

import com.telnono.drivekit.common.Coordinate
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.iso8601

data class TripOrigin(
    val coordinate: Coordinate,
    val type: TripOriginType,
    override val timestamp: Long) : TimeIdentifiable {

    override fun toString(): String {
        // Prints the timestamp through the iso8601 extension, labelled date.
        return "TripOrigin(coordinate=$coordinate, type=$type, date=${timestamp.iso8601})"
    }
}
