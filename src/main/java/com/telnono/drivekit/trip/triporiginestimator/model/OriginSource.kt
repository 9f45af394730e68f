package com.telnono.drivekit.trip.triporiginestimator.model

/**
 * Start is the first trip location, Endpoint the last location of the previous trip and Region an
 * exited geofence region.
 */
sealed class OriginSource {

    object Start : OriginSource() {
        override fun toString(): String = "start"
    }

    object Endpoint : OriginSource() {
        override fun toString(): String = "endpoint"
    }

    /**
     * A data class, so two Regions are equal when their ids match; Start and Endpoint are single
     * instances.
     */
    data class Region(val id: String) : OriginSource() {
        override fun toString(): String = "region(id=$id)"
    }
}
