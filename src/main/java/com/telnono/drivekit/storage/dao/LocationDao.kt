package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.storage.entities.TripEntityStatus

/**
 * Location fixes of the trips. The Boolean "sent" updates write the processed flag; the send state
 * of a row is its EntityState.
 */
@Dao
interface LocationDao : RawQueryableDao<LocationEntity> {

    /**
     * REPLACE overwrites a stored fix with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(location: LocationEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(locations: List<LocationEntity>): List<Long>

    @Query("SELECT * FROM location WHERE id = :id")
    fun findById(id: Long): LocationEntity?

    @Query("SELECT * FROM location WHERE tripId = :tripId ORDER BY timestamp")
    fun findByTripId(tripId: Long): List<LocationEntity>

    /**
     * Only the valid fixes of the trip.
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId AND valid = 1 ORDER BY timestamp")
    fun findTripLocations(tripId: Long): List<LocationEntity>

    /**
     * Both bounds are inclusive, and fixes of every trip are returned, not one trip.
     */
    @Query("SELECT * FROM location WHERE timestamp >= :start AND timestamp <= :end ORDER BY timestamp")
    fun findInRange(start: Long, end: Long): List<LocationEntity>

    /**
     * The oldest fix of the trip, or null when the trip has none.
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId ORDER BY timestamp LIMIT 1")
    fun findFirst(tripId: Long): LocationEntity?

    @Query("SELECT * FROM location WHERE tripId = :tripId ORDER BY timestamp DESC LIMIT 1")
    fun findLast(tripId: Long): LocationEntity?

    /**
     * The oldest [num] fixes of the trip that are not SENT.
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId AND state != :sent ORDER BY timestamp LIMIT :num")
    fun findUnsentLimited(num: Int, tripId: Long, sent: EntityState = EntityState.SENT): List<LocationEntity>

    /**
     * PARTIAL rows count as unsent here, because only SENT is excluded.
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId AND state != :sent ORDER BY timestamp")
    fun findUnsentLocations(tripId: Long, sent: EntityState = EntityState.SENT): List<LocationEntity>

    /**
     * Both bounds are inclusive.
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId AND timestamp >= :startTime AND timestamp <= :endTime ORDER BY timestamp")
    fun findBetween(tripId: Long, startTime: Long, endTime: Long): List<LocationEntity>

    /**
     * The fix of the trip nearest in time to [timestamp].
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId ORDER BY ABS(timestamp - :timestamp) LIMIT 1")
    fun findClosest(timestamp: Long, tripId: Long): LocationEntity?

    /**
     * The fix [id] with up to [before] fixes of its trip before it and [after] after it, in time
     * order.
     */
    @Query(
        "SELECT * FROM location WHERE id IN (" +
            "SELECT id FROM location WHERE tripId = (SELECT tripId FROM location WHERE id = :id) " +
            "AND timestamp < (SELECT timestamp FROM location WHERE id = :id) ORDER BY timestamp DESC LIMIT :before) " +
            "OR id = :id " +
            "OR id IN (" +
            "SELECT id FROM location WHERE tripId = (SELECT tripId FROM location WHERE id = :id) " +
            "AND timestamp > (SELECT timestamp FROM location WHERE id = :id) ORDER BY timestamp LIMIT :after) " +
            "ORDER BY timestamp"
    )
    /**
     * The bounds are strict, so fixes sharing the exact timestamp of [id] are left out, except
     * [id] itself. An unknown id gives an empty list, because its subqueries yield NULL.
     */
    fun findAround(id: Long, before: Int, after: Int): List<LocationEntity>

    /**
     * Runs the same query as findLast.
     */
    @Query("SELECT * FROM location WHERE tripId = :tripId ORDER BY timestamp DESC LIMIT 1")
    fun getLastLocation(tripId: Long): LocationEntity?

    @Query("SELECT * FROM location WHERE tripId = :tripId AND timestamp >= :timestamp ORDER BY timestamp")
    fun findSince(timestamp: Long, tripId: Long): List<LocationEntity>

    /**
     * The fixes of the trip stamped within [windowMillis] before its newest fix.
     */
    @Query(
        "SELECT * FROM location WHERE tripId = :tripId " +
            "AND timestamp >= (SELECT MAX(timestamp) FROM location WHERE tripId = :tripId) - :windowMillis " +
            "ORDER BY timestamp"
    )
    /**
     * With no fix, MAX is NULL and nothing is returned. For example, with the newest fix at 10000
     * and a window of 3000, fixes from 7000 on are kept.
     */
    fun findLastWindow(windowMillis: Long, tripId: Long): List<LocationEntity>

    /**
     * The fixes of the trip stamped since its latest transition into [status]; [fallback] is the
     * lower bound when it never went there.
     */
    @Query(
        "SELECT * FROM location WHERE tripId = :tripId " +
            "AND timestamp >= IFNULL((SELECT timestamp FROM transition WHERE tripId = :tripId " +
            "AND destination = :status ORDER BY id DESC LIMIT 1), :fallback) " +
            "ORDER BY timestamp"
    )
    /**
     * The latest transition means the highest id, not the latest timestamp.
     */
    fun findSinceTransition(tripId: Long, status: TripEntityStatus, fallback: Long): List<LocationEntity>

    /**
     * Deletes the fixes stored since the trip's latest transition into [possibleStop], when that is
     * its latest move between [trip] and [possibleStop]; nothing otherwise.
     */
    @Query(
        "DELETE FROM location WHERE tripId = :tripId " +
            "AND timestamp >= (SELECT CASE WHEN destination = :possibleStop THEN timestamp END " +
            "FROM transition WHERE tripId = :tripId AND destination IN (:trip, :possibleStop) " +
            "ORDER BY id DESC LIMIT 1)"
    )
    /**
     * When the newest TRIP or POSSIBLE_STOP transition goes into TRIP, the CASE yields NULL and
     * timestamp >= NULL matches nothing. The same happens when no such transition exists.
     */
    fun deletePossibleStopTail(
        tripId: Long,
        trip: TripEntityStatus = TripEntityStatus.TRIP,
        possibleStop: TripEntityStatus = TripEntityStatus.POSSIBLE_STOP
    )

    /**
     * This applies to every fix of the trip at once.
     */
    @Query("UPDATE location SET valid = :valid WHERE tripId = :tripId")
    fun updateValid(tripId: Long, valid: Boolean)

    @Query("DELETE FROM location WHERE id = :id")
    fun deleteById(id: Long)

    @Query("DELETE FROM location WHERE tripId = :tripId")
    fun deleteByTrip(tripId: Long)

    /**
     * Runs the same delete as deleteByTrip.
     */
    @Query("DELETE FROM location WHERE tripId = :tripId")
    fun deleteLocations(tripId: Long)

    /**
     * This writes processed, not state; updateStates changes the send state.
     */
    @Query("UPDATE location SET processed = :status WHERE id = :id")
    fun markSent(id: Long, status: Boolean)

    @Query("UPDATE location SET processed = :status WHERE tripId = :tripId")
    fun updateSentByTrip(tripId: Long, status: Boolean)

    @Query("UPDATE location SET processed = :status")
    fun updateAllSentStatus(status: Boolean)

    /**
     * Only the fixes of the trip stamped before [timestamp].
     */
    @Query("UPDATE location SET processed = :status WHERE tripId = :tripId AND timestamp < :timestamp")
    fun updateSentStatus(tripId: Long, status: Boolean, timestamp: Long)

    /**
     * An empty ids list updates nothing.
     */
    @Query("UPDATE location SET state = :state WHERE id in (:ids)")
    fun updateStates(ids: List<Long>, state: EntityState)
}
