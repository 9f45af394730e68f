/*
 * Sealed set of trip origin kinds: two singleton objects and a geofence variant holding its region
 * source, with equality decided by variant and, for geofences, by source.
 */
package com.telnono.drivekit.trip.triporiginestimator.model

import com.telnono.drivekit.geofencing.model.GeofenceRegionSource

sealed class TripOriginType {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects other variants first, which lets the Geofence branch cast other without a type
        // check.
        if (javaClass != other?.javaClass) return false
        return when (this) {
            is Geofence -> type == (other as Geofence).type
            is LastTrip -> other is LastTrip
            is Trip -> other is Trip
        }
    }

    /**
     * Hashes by variant class alone, so geofences with different sources share a hash, which still
     * agrees with equals.
     */
    override fun hashCode(): Int = javaClass.hashCode()

    object Trip : TripOriginType() {
        override fun toString(): String {
            return "trip"
        }
    }

    object LastTrip : TripOriginType() {
        override fun toString(): String {
            return "lastTrip"
        }
    }

    data class Geofence(val type: GeofenceRegionSource) : TripOriginType() {
        override fun toString(): String {
            return "geofence(type=$type)"
        }
    }
}
