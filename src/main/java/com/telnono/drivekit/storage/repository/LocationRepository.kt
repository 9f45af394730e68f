package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.location.model.Location

/**
 * "Sent" in the Boolean updates is the processed flag of the stored fixes.
 */
interface LocationRepository {

    fun addLocation(location: Location, tripId: Long, isProcessed: Boolean, isValid: Boolean)

    fun addLocations(locations: List<Location>, tripId: Long, isProcessed: Boolean, isValid: Boolean)

    fun getLocation(id: Long): Location?

    fun getLocationsByTrip(tripId: Long): List<Location>

    /**
     * Only the valid fixes of the trip.
     */
    fun getTripLocations(tripId: Long): List<Location>

    fun getLocationsInRange(start: Long, end: Long): List<Location>

    fun getFirstLocation(tripId: Long): Location?

    fun getLastLocation(tripId: Long): Location?

    fun getLocationsLimited(num: Int, tripId: Long): List<Location>

    fun getLocationsBetween(tripId: Long, startTime: Long, endTime: Long): List<Location>

    fun deleteLocation(id: Long)

    fun deleteLocationsByTrip(tripId: Long)

    fun markLocationSent(id: Long, status: Boolean)

    fun setTripSent(tripId: Long, status: Boolean)

    fun updateAllSentStatus(status: Boolean)

    fun updateSentStatus(tripId: Long, status: Boolean, timestamp: Long)

    fun markFinishedTripsSent(status: Boolean)
}
