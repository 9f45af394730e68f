/*
 * Persists location fixes for trips through an injected LocationDao and converts the stored rows
 * back into Location models for callers. Inserts tag each fix with its trip id, validity and
 * processed flags, and the UNSENT state. Reads, deletes and sent-flag updates pass straight
 * through to single DAO queries. markFinishedTripsSent is the one method that combines sources: it
 * walks the online trips from TripRepository and touches only the locations of finished trips that
 * MotionRepository reports motions for. All three collaborators are resolved lazily from the Koin
 * scope.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.drivekit.storage.entities.toLocation
import com.telnono.drivekit.storage.entities.toLocationEntity
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.TripStatus
import org.koin.core.component.inject

class LocationRepositoryImpl : LocationRepository, ScopedKoinComponent {

    private val locationDao: LocationDao by inject()
    private val tripRepository: TripRepository by inject()
    private val tripFilter: MotionRepository by inject()

    // --------------------------------------------------
    // INSERT
    // --------------------------------------------------

    override fun addLocation(
        location: Location,
        tripId: Long,
        isProcessed: Boolean,
        isValid: Boolean
    ) {
        locationDao.insert(
            location.toLocationEntity(
                tripId,
                isValid,
                isProcessed,
                EntityState.UNSENT
                )
        )
    }

    override fun addLocations(
        locations: List<Location>,
        tripId: Long,
        isProcessed: Boolean,
        isValid: Boolean
    ) {

        // Builds every entity first and hands the whole list to one insertAll call, so an empty
        // list still reaches the DAO.
        locationDao.insertAll(
            locations.map {
                it.toLocationEntity(
                    tripId,
                    isValid,
                    isProcessed,
                    EntityState.UNSENT
                )
            }
        )
    }

    // --------------------------------------------------
    // SELECT
    // --------------------------------------------------

    override fun getLocation(id: Long): Location? {

        // Null when no row matches the id, because the conversion runs only on a found entity.
        return locationDao.findById(id)?.toLocation()
    }

    override fun getLocationsByTrip(tripId: Long): List<Location> {

        return locationDao
            .findByTripId(tripId)
            .map { it.toLocation() }
    }

    override fun getTripLocations(tripId: Long): List<Location> {

        // Uses a separate DAO query from getLocationsByTrip, so which rows each method returns is
        // set by its own query.
        return locationDao
            .findTripLocations(tripId)
            .map { it.toLocation() }
    }

    override fun getLocationsInRange(start: Long, end: Long): List<Location> {

        return locationDao
            .findInRange(start, end)
            .map { it.toLocation() }
    }

    override fun getFirstLocation(tripId: Long): Location? {

        return locationDao.findFirst(tripId)?.toLocation()
    }

    override fun getLastLocation(tripId: Long): Location? {

        return locationDao.findLast(tripId)?.toLocation()
    }

    override fun getLocationsLimited(
        num: Int,
        tripId: Long
    ): List<Location> {

        return locationDao
            .findUnsentLimited(num, tripId)
            .map { it.toLocation() }
    }

    override fun getLocationsBetween(
        tripId: Long,
        startTime: Long,
        endTime: Long
    ): List<Location> {

        return locationDao
            .findBetween(tripId, startTime, endTime)
            .map { it.toLocation() }
    }

    // --------------------------------------------------
    // DELETE
    // --------------------------------------------------

    override fun deleteLocation(id: Long) {

        locationDao.deleteById(id)
    }

    override fun deleteLocationsByTrip(tripId: Long) {

        locationDao.deleteByTrip(tripId)
    }

    // --------------------------------------------------
    // UPDATE
    // --------------------------------------------------

    override fun markLocationSent(id: Long, status: Boolean) {

        locationDao.markSent(id, status)
    }

    override fun setTripSent(tripId: Long, status: Boolean) {

        // Applies the status to all rows of one trip. markFinishedTripsSent reuses this same DAO
        // call for each trip that qualifies.
        locationDao.updateSentByTrip(tripId, status)
    }

    override fun updateAllSentStatus(status: Boolean) {

        // Neither a trip nor an id is passed, so this update covers the DAO's whole selection
        // rather than a single trip.
        locationDao.updateAllSentStatus(status)
    }

    override fun updateSentStatus(
        tripId: Long,
        status: Boolean,
        timestamp: Long
    ) {

        locationDao.updateSentStatus(
            tripId,
            status,
            timestamp
        )
    }

    override fun markFinishedTripsSent(status: Boolean) {

        // Only trips stored as ONLINE are considered here, so the sent flags of every other trip
        // stay unchanged.
        val trips = tripRepository.getTripsByType(ConnectivityState.ONLINE)

        // A trip without an id is skipped, because each DAO call below needs one.
        trips.forEach { trip ->

            val tripId = trip.id ?: return@forEach

            // Both conditions must hold, and && stops hasMotions from being queried for unfinished
            // trips. Example with three online trips: one finished with motions, one finished
            // without motions, and one still running. Only the first trip gets updateSentByTrip.
            if (trip.status == TripStatus.FINISHED &&
                tripFilter.hasMotions(tripId)
            ) {

                locationDao.updateSentByTrip(
                    tripId,
                    status
                )
            }
        }
    }

    /**
     * Delegates to getLocationsByTrip, so start handling sees the trip's full location list.
     */
    override fun getLocationsForStart(tripId: Long): List<Location> = getLocationsByTrip(tripId)

    /**
     * Reads from the trip's POSSIBLE_STOP transition onward, and Long.MAX_VALUE is the bound
     * handed to the DAO.
     */
    override fun getLocationsForStop(tripId: Long): List<Location> =
        locationDao.findSinceTransition(tripId, TripEntityStatus.POSSIBLE_STOP, Long.MAX_VALUE).map { it.toLocation() }

    override fun getLocationsSince(timestamp: Long, tripId: Long): List<Location> =
        locationDao.findSince(timestamp, tripId).map { it.toLocation() }

    override fun getLastLocations(windowMillis: Long, tripId: Long): List<Location> =
        locationDao.findLastWindow(windowMillis, tripId).map { it.toLocation() }

    override fun removePossibleStopLocations(tripId: Long) {
        locationDao.deletePossibleStopTail(tripId)
    }

    override fun closeCurrentSegment(tripId: Long) {
        // Runs the same DAO delete as removePossibleStopLocations, so closing a segment drops the
        // trip's possible-stop tail.
        locationDao.deletePossibleStopTail(tripId)
    }

    override fun removeLocations(tripId: Long) {
        // Same DAO delete as deleteLocationsByTrip.
        locationDao.deleteByTrip(tripId)
    }

    override fun updateTracking(tripId: Long, tracking: Boolean) {
        // Writes the tracking flag through updateValid, so the value goes to the per-trip validity
        // that addLocation fills from isValid.
        locationDao.updateValid(tripId, tracking)
    }

    override fun markProcessed(processed: Boolean) {
        // Runs the same DAO update as updateAllSentStatus, passing processed as its status.
        locationDao.updateAllSentStatus(processed)
    }
}
