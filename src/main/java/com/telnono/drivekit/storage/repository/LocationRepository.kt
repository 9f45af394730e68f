package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.location.model.Location

/**
 * "Sent" in the Boolean updates is the processed flag of the stored fixes.
 */
interface LocationRepository {

    /**
     * isValid decides whether getTripLocations returns this fix later.
     */
    fun addLocation(location: Location, tripId: Long, isProcessed: Boolean, isValid: Boolean)

    /**
     * One isProcessed and isValid pair applies to every fix in the list.
     */
    fun addLocations(locations: List<Location>, tripId: Long, isProcessed: Boolean, isValid: Boolean)

    fun getLocation(id: Long): Location?

    fun getLocationsByTrip(tripId: Long): List<Location>

    /**
     * Only the valid fixes of the trip.
     */
    fun getTripLocations(tripId: Long): List<Location>

    /**
     * This spans all trips, unlike the reads scoped to one trip.
     */
    fun getLocationsInRange(start: Long, end: Long): List<Location>

    fun getFirstLocation(tripId: Long): Location?

    fun getLastLocation(tripId: Long): Location?

    fun getLocationsLimited(num: Int, tripId: Long): List<Location>

    fun getLocationsBetween(tripId: Long, startTime: Long, endTime: Long): List<Location>

    fun deleteLocation(id: Long)

    fun deleteLocationsByTrip(tripId: Long)

    /**
     * status sets the processed flag, not the send state.
     */
    fun markLocationSent(id: Long, status: Boolean)

    fun setTripSent(tripId: Long, status: Boolean)

    fun updateAllSentStatus(status: Boolean)

    fun updateSentStatus(tripId: Long, status: Boolean, timestamp: Long)

    fun markFinishedTripsSent(status: Boolean)

    /**
     * The trip's fixes that decide a start: all of them, as possible start is a trip's first state
     * (a shifted origin removes the earlier ones), in time order.
     */
    fun getLocationsForStart(tripId: Long): List<Location>

    /**
     * The trip's fixes stored since it last entered possible stop (none when it never did), in time
     * order.
     */
    fun getLocationsForStop(tripId: Long): List<Location>

    fun getLocationsSince(timestamp: Long, tripId: Long): List<Location>

    /**
     * The trip's fixes within [windowMillis] before its newest fix, in time order.
     */
    fun getLastLocations(windowMillis: Long, tripId: Long): List<Location>

    /**
     * Deletes the fixes stored since the trip last entered possible stop.
     */
    fun removePossibleStopLocations(tripId: Long)

    /**
     * Deletes the fixes of a possible stop the trip ends in; a trip whose last move was into TRIP
     * keeps all of its fixes.
     */
    fun closeCurrentSegment(tripId: Long)

    fun removeLocations(tripId: Long)

    /**
     * Sets whether the trip's fixes count as tracked (valid) ones.
     */
    fun updateTracking(tripId: Long, tracking: Boolean)

    /**
     * Sets the processed flag of every stored fix.
     */
    fun markProcessed(processed: Boolean)
}
