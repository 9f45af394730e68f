/*
 * Turns trip calls on domain types into TripDao calls. Arguments such as ConnectivityState,
 * DriveMode, TripStatus and the event lists are mapped to entity values with the to* extension
 * functions, and returned entities come back through toTrip. The DAO and the MotionRepository are
 * resolved from Koin lazily, within the scope that DriveKitDependencies.getDriveKitScope()
 * returns. getOnlineTrips is where stored trips meet the in-memory motion cache, and close shuts
 * the Room database held in that scope.
 */
package com.telnono.drivekit.storage.repository.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.telnono.drivekit.common.Coordinate
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.toDistractionTypeEntity
import com.telnono.drivekit.storage.entities.toEntity
import com.telnono.drivekit.storage.entities.toEntityEventType
import com.telnono.drivekit.storage.entities.toTrip
import com.telnono.drivekit.storage.entities.toTripStateEntity
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.octokit.common.Version
import org.koin.core.Koin
import org.koin.core.component.get
import org.koin.core.scope.Scope
import org.koin.mp.KoinPlatformTools

internal class TripRepositoryImpl : TripRepository, ScopedKoinComponent {

    /**
     * Resolved on the first getTripDao or getCacheRepository call rather than at construction,
     * then reused, using Koin's platform default lazy mode.
     */
    private val tripDaoLazy = lazy(KoinPlatformTools.defaultLazyMode()) { get<TripDao>() }
    private val cacheRepositoryLazy = lazy(KoinPlatformTools.defaultLazyMode()) { get<MotionRepository>() }

    private fun getCacheRepository(): MotionRepository {
        return cacheRepositoryLazy.value
    }

    private fun getTripDao(): TripDao {
        return tripDaoLazy.value
    }

    /**
     * Inserts the trip, then reads the row back by the id the DAO returned, so the result reflects
     * what the database stored rather than the caller's object. If getActiveTrip gives null for,
     * say, id 42, an IllegalStateException naming 42 is thrown.
     */
    override fun insertTrip(trip: Trip): Trip {
        val entity = trip.toEntity()
        val tripId = getTripDao().insertTrip(entity)
        val tripEntity = getTripDao().getActiveTrip(tripId)
        return tripEntity?.toTrip() ?: throw IllegalStateException("Failed to retrieve trip with id $tripId")
    }

    /**
     * Forwards the state to the DAO's deleteAllTrips, mapped to its entity, or null when state is
     * null.
     */
    override fun updateTripType(state: ConnectivityState?) {
        getTripDao().deleteAllTrips(state?.toEntity())
    }

    @Deprecated("not used internaly anymore")
    override fun closeScope() {
        super<ScopedKoinComponent>.closeScope()
    }

    /**
     * Maps to deleteTripData, while deleteTrip below maps to the DAO method of the same name.
     */
    override fun archiveTrip(id: Long) = getTripDao().deleteTripData(id)

    override fun deleteTrip(id: Long) = getTripDao().deleteTrip(id)

    override fun getTrips(): List<Trip> = getTripDao().getTrips().map { it.toTrip() }

    override fun getTripById(id: Long): Trip? = getTripDao().getActiveTrip(id)?.toTrip()

    /**
     * Each value emitted by the DAO's LiveData is mapped to a Trip, and a null emission stays
     * null.
     */
    override fun observeTrip(id: Long): LiveData<Trip?> =
        getTripDao().observeTrip(id).map { it?.toTrip() }

    override fun getTripByDevice(deviceId: String?, timestamp: Long): Trip? =
        getTripDao().getTripAt(deviceId, timestamp)?.toTrip()


    /**
     * Passes the id to deleteOldTrips; updateTripPair below passes both ids to updateTripRange.
     */
    override fun removeTrip(id: Long) = getTripDao().deleteOldTrips(id)

    override fun updateTripPair(id: Long, pairId: Long) = getTripDao().updateTripRange(id, pairId)

    override fun getMaxTimestamp(id: Long) = getTripDao().getMaxTimestamp(id)

    /**
     * Read on every access rather than stored, so it follows whatever scope DriveKitDependencies
     * returns at that moment.
     */
    override val scope: Scope get() {
        return DriveKitDependencies.getDriveKitScope()
    }

    /**
     * Chooses ScopedKoinComponent's getKoin explicitly, as closeScope does with its parent.
     */
    override fun getKoin(): Koin {
        return super<ScopedKoinComponent>.getKoin()
    }

    override fun getTripsByType(type: ConnectivityState): List<Trip> =
        getTripDao().getUnsentTrips(type.toEntity()).map { it.toTrip() }

    override fun getTripByTypeAndDevice(
        type: ConnectivityState,
        deviceId: String
    ): Trip? = getTripDao().getLastFinishedTrip(type.toEntity(), deviceId)?.toTrip()

    override fun getTripByTypeAndFlag(type: ConnectivityState, pendingFish: Boolean): Trip? =
        getTripDao().getLastTrip(type.toEntity(), pendingFish)?.toTrip()

    override fun getTripsByMode(mode: DriveMode): List<Trip> =
        getTripDao().getTripsByMode(mode.toEntity()).map { it.toTrip() }

    /**
     * Backed by getTripsToProcess; getTripsToUpload below and getTrips above both read the DAO's
     * getTrips.
     */
    override fun getAllTrips(): List<Trip> = getTripDao().getTripsToProcess().map { it.toTrip() }

    override fun getCompletedTrips(): List<Trip> =
        getTripDao().getCompletedTrips().map { it.toTrip() }

    override fun getUnsyncedTrips(): List<Trip> =
        getTripDao().getUnfinishedTrips().map { it.toTrip() }

    override fun getTripsToUpload(): List<Trip> =
        getTripDao().getTrips().map { it.toTrip() }

    /**
     * Maps each list to entity values and returns the DAO's minimum unsent timestamp for the trip
     * over those types, or null.
     */
    override fun saveTripEvents(
        tripId: Long,
        crashTypes: List<CrashType>,
        distractionTypes: List<DistractionType>,
        eventTypes: List<EventType>
    ): Long? =
        getTripDao().getMinUnsentTimestamp(
            tripId,
            crashTypes.map { it.toEntity() },
            distractionTypes.map { it.toDistractionTypeEntity() },
            eventTypes.map { it.toEntityEventType() }
        )

    /**
     * The rating goes to setTripStatusCode, and a null rating is passed through as null.
     */
    override fun setTripRating(id: Long, rating: Int?) {
        getTripDao().setTripStatusCode(id, rating)
    }

    override fun setTripVersion(id: Long, version: Version?) {
        getTripDao().setTripVersion(id, version)
    }

    /**
     * The label argument is a device id and is written with setTripDeviceId.
     */
    override fun setTripLabel(id: Long, deviceId: String?) {
        getTripDao().setTripDeviceId(id, deviceId)
    }

    override fun setTripParent(id: Long, parentId: Long?) {
        // The parent id is written through the DAO's end time parameter, and a null is passed on
        // as null.
        getTripDao().setTripEndTime(tripId = id, endTime = parentId)
    }

    /**
     * A null coordinate sends null for both latitude and longitude.
     */
    override fun setTripLocation(id: Long, coordinate: Coordinate?) {
        getTripDao().setTripCoordinates(id, coordinate?.latitude, coordinate?.longitude)
    }

    /**
     * The sync time is the only value handed to updateTripTimes.
     */
    override fun setTripSyncTime(id: Long, syncTime: Long) {
        getTripDao().updateTripTimes(id, syncTime)
    }

    override fun setTripStatus(id: Long, status: TripStatus) {
        getTripDao().setTripStatus(id, status.toTripStateEntity())
    }

    override fun setTripType(id: Long, type: ConnectivityState) {
        val entity = type.toEntity()
        getTripDao().setTripType(id, entity)
    }

    override fun getLastTripByType(type: ConnectivityState): Trip? =
        getTripDao().getOngoingTrip(type.toEntity())?.toTrip()

    // Trips without an id are skipped
    override fun getOnlineTrips(): List<Trip> = getTripsByType(ConnectivityState.ONLINE)
        .filter { trip -> trip.id?.toLong()?.let { getCacheRepository().hasMotions(it) } ?: false }

    override fun findFirstLocationTime(tripId: Long): Long? = getTripDao().getFirstLocationTime(tripId)

    override fun updateRemoteId(tripId: Long, remoteId: Long) = getTripDao().setTripRemoteId(tripId, remoteId)

    /**
     * Calls updateTripEndTime with only the id. closeTrip below runs the same call first and then
     * sets the end coordinates from the last location.
     */
    override fun updateEndTimeWithLastPointDate(tripId: Long) = getTripDao().updateTripEndTime(tripId)

    override fun closeTrip(tripId: Long) {
        getTripDao().updateTripEndTime(tripId)
        getTripDao().setEndCoordinatesFromLastLocation(tripId)
    }

    override fun setDeviceBatteryLevel(id: Long, batteryLevel: Int?) = getTripDao().setDeviceBatteryLevel(id, batteryLevel)

    override fun setDeviceFw(id: Long, deviceFw: Version?) = getTripDao().setDeviceFw(id, deviceFw)

    /**
     * getOrNull yields null when the scope holds no database, and takeIf skips one that is already
     * closed, so in either case nothing happens.
     */
    override fun close() {
        scope.getOrNull<DriveKitRoomDatabase>()?.takeIf { it.isOpen }?.close()
    }
}
