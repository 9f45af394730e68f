package com.telnono.drivekit.storage.repository

import androidx.lifecycle.LiveData
import com.telnono.drivekit.common.Coordinate
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.octokit.common.Version

/**
 * TripOfflineDetector keeps the Trip returned by insertTrip, because that copy carries the id the
 * setters below take.
 */
interface TripRepository {

    /**
     * Returns the trip as stored, with its id.
     */
    fun insertTrip(trip: Trip): Trip

    fun updateTripType(state: ConnectivityState?)

    fun archiveTrip(id: Long)

    fun deleteTrip(id: Long)

    /**
     * The order of this list matters to callers: TripOfflineDetector takes the last OFFLINE trip
     * still in TRIP status as the open one.
     */
    fun getTrips(): List<Trip>

    fun getTripById(id: Long): Trip?

    fun observeTrip(id: Long): LiveData<Trip?>

    fun getTripByDevice(deviceId: String?, timestamp: Long): Trip?

    fun removeTrip(id: Long)

    fun updateTripPair(id: Long, pairId: Long)

    fun getMaxTimestamp(id: Long): Long?

    fun getTripsByType(type: ConnectivityState): List<Trip>

    fun getTripByTypeAndDevice(type: ConnectivityState, deviceId: String): Trip?

    fun getTripByTypeAndFlag(type: ConnectivityState, pendingFish: Boolean): Trip?

    fun getTripsByMode(mode: DriveMode): List<Trip>

    fun getAllTrips(): List<Trip>

    fun getCompletedTrips(): List<Trip>

    fun getUnsyncedTrips(): List<Trip>

    fun getTripsToUpload(): List<Trip>

    /**
     * The earliest time of the trip's data not sent yet, limited to the given types where a list is
     * not empty; null when everything is sent.
     */
    fun saveTripEvents(
        tripId: Long,
        crashTypes: List<CrashType>,
        distractionTypes: List<DistractionType>,
        eventTypes: List<EventType>
    ): Long?

    fun setTripRating(id: Long, rating: Int?)

    fun setTripVersion(id: Long, version: Version?)

    fun setTripLabel(id: Long, deviceId: String?)

    fun setTripParent(id: Long, parentId: Long?)

    fun setTripLocation(id: Long, coordinate: Coordinate?)

    fun setTripSyncTime(id: Long, syncTime: Long)

    /**
     * Ending an offline trip sets FINISHED here, after setTripParent, and only when the trip has
     * an id.
     */
    fun setTripStatus(id: Long, status: TripStatus)

    fun setTripType(id: Long, type: ConnectivityState)

    /**
     * TripOfflineDetector counts an ONLINE trip as open while the trip returned here is
     * POSSIBLE_START, TRIP or POSSIBLE_STOP; null counts as none open.
     */
    fun getLastTripByType(type: ConnectivityState): Trip?

    fun getOnlineTrips(): List<Trip>

    /**
     * The time of the trip's first valid fix, null when it has none.
     */
    fun findFirstLocationTime(tripId: Long): Long?

    fun updateRemoteId(tripId: Long, remoteId: Long)

    /**
     * Sets the end time to the trip's last recorded point (see TripDao.updateTripEndTime).
     */
    fun updateEndTimeWithLastPointDate(tripId: Long)

    /**
     * Ends the trip at its last recorded point and stores the last valid fix as its end coordinate.
     */
    fun closeTrip(tripId: Long)

    fun setDeviceBatteryLevel(id: Long, batteryLevel: Int?)

    fun setDeviceFw(id: Long, deviceFw: Version?)

    /**
     * Closes the database the trips are stored in; the next read or write opens it again.
     */
    fun close()
}
