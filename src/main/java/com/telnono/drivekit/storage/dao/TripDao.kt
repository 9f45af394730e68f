/*
 * Room data-access interface for trip rows that also reads from and deletes in the location,
 * event, crash, distraction and transition tables by tripId. Fixed lookups and single-column
 * updates are annotated queries that Room generates. Filtered reads build SQL text from enum
 * values and run it through the inherited raw-query helpers. Most list reads skip trips with
 * INVALID status and sort by startTime. Other helpers derive a trip's end time, end coordinates
 * and unsent boundary from its child rows, and deletions are limited to sent, finished or invalid
 * trips.
 */
package com.telnono.drivekit.storage.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.DistractionType2
import com.telnono.drivekit.storage.entities.DriveModeEntity
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.now

/**
 * Implemented by Room. The default-bodied methods call the getEntitiesWithRawQuery,
 * getEntityWithRawQuery, getTimestampWithRawQuery and deleteEntitiesWithRawQuery helpers that come
 * from RawQueryableDao.
 */
@Dao
internal interface TripDao: RawQueryableDao<TripEntity> {

    @Query("SELECT * FROM trip WHERE id = :id")
    fun getTrip(id: Long): TripEntity?

    @Query("SELECT * FROM trip WHERE remoteId = :remoteId")
    fun getTripByRemoteId(remoteId: Long): TripEntity?

    fun getTrips(): List<TripEntity> {
        // Every trip except INVALID ones, oldest startTime first. The status code goes into the
        // SQL as a literal number.
        val invalidStatus = TripEntityStatus.INVALID.value
        val query = "SELECT * FROM trip " +
                "WHERE status != $invalidStatus " +
                "ORDER BY startTime"
        return getEntitiesWithRawQuery(SimpleSQLiteQuery(query))
    }

    /**
     * REPLACE removes a row that clashes on a key and inserts the new one. The returned Long is
     * the row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrip(trip: TripEntity): Long

    @Query("DELETE FROM trip WHERE id = :tripId")
    fun deleteTrip(tripId: Long)

    /**
     * Despite the name, only endTime is written, the same column setTripEndTime writes, but with a
     * non-null value.
     */
    @Query("UPDATE trip SET endTime = :endTime WHERE id = :tripId")
    fun updateTripRange(tripId: Long, endTime: Long)

    /**
     * Only startTime is written; endTime is left as it is.
     */
    @Query("UPDATE trip SET startTime = :startTime WHERE id = :tripId")
    fun updateTripTimes(tripId:Long, startTime:Long)

    @Query("UPDATE trip SET type  = :type WHERE id = :tripId")
    fun setTripType(tripId: Long, type: ConnectivityEntity)

    @Query("UPDATE trip SET state  = :state WHERE id = :tripId")
    fun setTripState(tripId: Long, state: EntityState)

    @Query("UPDATE trip SET version = :version WHERE id = :tripId")
    fun setTripVersion(tripId: Long, version: Version?)

    @Query("UPDATE trip SET originLatitude = :latitude, originLongitude = :longitude WHERE id = :tripId")
    fun setTripCoordinates(tripId: Long, latitude: Double?, longitude: Double?)

    @Query("UPDATE trip SET statusCode = :statusCode WHERE id = :tripId")
    fun setTripStatusCode(tripId: Long, statusCode: Int?)

    @Query("UPDATE trip SET endTime = :endTime WHERE id = :tripId")
    fun setTripEndTime(tripId: Long, endTime: Long?)

    @Query("UPDATE trip SET remoteId = :remoteId WHERE id = :tripId")
    fun setTripRemoteId(tripId: Long, remoteId: Long)

    @Query("UPDATE trip SET deviceId = :deviceId WHERE id = :tripId")
    fun setTripDeviceId(tripId: Long, deviceId: String?)

    @Query("UPDATE trip SET deviceBatteryLevel = :batteryLevel WHERE id = :tripId")
    fun setDeviceBatteryLevel(tripId: Long, batteryLevel: Int?)

    @Query("UPDATE trip SET deviceFw = :deviceFw WHERE id = :tripId")
    fun setDeviceFw(tripId: Long, deviceFw: Version?)

    /**
     * Only valid fixes count. Null when the trip has none.
     */
    @Query("SELECT MIN(timestamp) FROM location WHERE tripId = :tripId AND valid = 1")
    fun getFirstLocationTime(tripId: Long): Long?

    /**
     * Copies the coordinate of the trip's last valid fix to its end coordinate (null without one).
     */
    @Query(
        "UPDATE trip SET " +
            "endLatitude = (SELECT latitude FROM location WHERE tripId = :tripId AND valid = 1 ORDER BY timestamp DESC LIMIT 1), " +
            "endLongitude = (SELECT longitude FROM location WHERE tripId = :tripId AND valid = 1 ORDER BY timestamp DESC LIMIT 1) " +
            "WHERE id = :tripId"
    )
    fun setEndCoordinatesFromLastLocation(tripId: Long)

    fun updateTripEndTime(tripId:Long) {
        // The end is the latest moment of any trip record. That is a valid location, the end
        // (timestamp + duration) of an event, a crash, or the start or the end (when duration is
        // not null) of a distraction. For example, a last valid location at 5000 and an event at
        // 4000 lasting 2000 give 6000. UNION drops duplicate values, which does not change MAX.
        val query = "SELECT MAX(timestamp) FROM (" +
                        "SELECT timestamp AS timestamp " +
                         "FROM location " +
                         "WHERE tripId = $tripId " +
                         "AND valid = 1 " +
                         "UNION " +
                         "SELECT timestamp + duration AS timestamp " +
                         "FROM event " +
                         "WHERE tripId = $tripId " +
                         "UNION " +
                         "SELECT timestamp AS timestamp " +
                         "FROM crash " +
                         "WHERE tripId = $tripId " +
                         "UNION " +
                         "SELECT timestamp AS timestamp " +
                         "FROM distraction " +
                         "WHERE tripId = $tripId " +
                         "UNION " +
                         "SELECT timestamp + duration AS timestamp " +
                         "FROM distraction " +
                         "WHERE tripId = $tripId " +
                         "AND duration IS NOT NULL" +
                        ")"

        // If the lookup gives null, for example when the trip has no valid location and no event,
        // crash or distraction rows, the current time is stored instead.
        val endTime = getTimestampWithRawQuery(SimpleSQLiteQuery(query)) ?: now()

        setTripEndTime(tripId, endTime)
    }

    fun getOngoingTrip(type: ConnectivityEntity = ConnectivityEntity.ONLINE): TripEntity? {
        val invalidStatus = TripEntityStatus.INVALID.value
        val finishedStatus = TripEntityStatus.FINISHED.value
        // Matches trips of the given connectivity type that are neither INVALID nor FINISHED. With
        // no ORDER BY, SQLite may return any one of several such rows.
        val query = "SELECT * FROM trip " +
                    "WHERE type = '${type.value}' " +
                    "AND status != $invalidStatus " +
                    "AND status != $finishedStatus " +
                    "LIMIT 1"
        return getEntityWithRawQuery(SimpleSQLiteQuery(query))
    }

    @Query("UPDATE trip SET status = :status WHERE id = :tripId")
    fun setTripStatus(tripId: Long, status: TripEntityStatus)


    /**
     * Same query as getTrip: any trip with this id is returned, whatever its status.
     */
    @Query("SELECT * FROM trip WHERE id = :tripId")
    fun getActiveTrip(tripId: Long): TripEntity?


    fun getTripAt(deviceId: String?, timestamp: Long): TripEntity? {
        // A null deviceId needs IS NULL, because "deviceId = NULL" never matches in SQL. The trip
        // must cover the timestamp, with both ends inclusive, so a trip whose endTime is still
        // null never matches.
        val query = "SELECT * FROM trip " +
                    "WHERE startTime <= ? " +
                    "AND endTime >= ? " +
                    if (deviceId == null) "AND deviceId IS NULL LIMIT 1"
                    else "AND deviceId = ? LIMIT 1"
        // The argument order follows the placeholders: the timestamp twice, then deviceId only
        // when it is bound.
        val args: Array<Any> = if (deviceId == null) arrayOf(timestamp, timestamp)
                               else arrayOf(timestamp, timestamp, deviceId)
        return getEntityWithRawQuery(SimpleSQLiteQuery(query, args))
    }

    /**
     * Ids of trips that have at least one location row, whatever the location's validity.
     */
    @Query("SELECT id FROM trip WHERE id IN (SELECT tripId FROM location GROUP BY tripId)")
    fun getTripIds(): List<Long>

    fun getTripsToProcess(): List<TripEntity> {
        val state = EntityState.SENT.value
        val invalidStatus = TripEntityStatus.INVALID.value
        val type = ConnectivityEntity.ONLINE.value

        // Online trips that are not yet SENT and not INVALID and that still have at least one
        // location with processed = 0, oldest first.
        val query =
            "SELECT * FROM trip " +
                    "WHERE state != $state " +
                    "AND status != $invalidStatus " +
                    "AND type = '$type' " +
                    "AND id in ( " +
                    "     SELECT tripId " +
                    "     FROM location " +
                    "     WHERE processed = 0" +
                    "     GROUP BY tripId " +
                    ") " +
                    "ORDER BY startTime ASC"

        return getEntitiesWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun getCompletedTrips(): List<TripEntity> {
        val invalidStatus = TripEntityStatus.INVALID.value
        // A non-null endTime is the only sign of completion here; status may be anything except
        // INVALID.
        val query =
            "SELECT * FROM trip " +
                    "WHERE endTime IS NOT NULL " +
                    "AND status != $invalidStatus " +
                    "ORDER BY startTime"
        return getEntitiesWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun getUnfinishedTrips(): List<TripEntity> {
        val invalidStatus = TripEntityStatus.INVALID.value
        val finishedStatus = TripEntityStatus.FINISHED.value
        // Same filter as getOngoingTrip, with no type filter and no limit.
        val query = "SELECT * FROM trip " +
                    "WHERE status != $invalidStatus " +
                    "AND status != $finishedStatus"
        return getEntitiesWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun getUnsentTrips(type: ConnectivityEntity? = null): List<TripEntity> {
        val state = EntityState.SENT.value
        val invalidStatus = TripEntityStatus.INVALID.value

        // Unsent, non-invalid trips. Only when type is given does a type clause get added.
        val query = "SELECT * FROM trip " +
                    "WHERE state != $state " +
                    "AND status != $invalidStatus " +
                    (if (type != null) "AND type = '${type.value}' " else "") +
                    "ORDER BY startTime"

        return getEntitiesWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun deleteOldTrips(retentionMillis: Long) {
        val state = EntityState.SENT.value
        val invalidStatus = TripEntityStatus.INVALID.value

        // A trip is deleted when it has ended, its retention has run out, and it was sent or is
        // invalid. For example, retention 86400000 and endTime 1000 give 86401000, which is below
        // a now of 90000000, so a SENT trip goes. An unsent FINISHED trip stays.
        val query = "DELETE FROM trip " +
                    "WHERE endTime IS NOT NULL " +
                    "AND endTime + ? < ? " +
                    "AND ( " +
                "           state = $state " +
                "           OR status = $invalidStatus " +
                "       )"

        // Taken once so the cutoff is the same for every row checked.
        val now = now()
        deleteEntitiesWithRawQuery(SimpleSQLiteQuery(query, arrayOf(retentionMillis, now)))
    }

    fun deleteAllTrips(type: ConnectivityEntity? = null) {
        val finishedStatus = TripEntityStatus.FINISHED.value
        val invalidStatus = TripEntityStatus.INVALID.value

        // Only FINISHED or INVALID trips are removed, so ongoing trips survive. An optional type
        // clause narrows the deletion.
        val query = "DELETE FROM trip " +
                  "WHERE status in ( " +
            "             $finishedStatus, " +
            "              $invalidStatus " +
            "            ) " +
            if (type != null) "AND type = '${type.value}'" else ""

        deleteEntitiesWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun getMinUnsentTimestamp(tripId: Long,
                              crashTypes:List<CrashEntityType> = emptyList(),
                              distractionTypes:List<DistractionType2> = emptyList(),
                              eventTypes:List<ActivityType> = emptyList()):Long? {

        // The earliest moment the trip still has unsent data, taken as the MIN across several
        // sources. Locations match any state whose value is at or below UNSENT's. Crashes,
        // distractions and events match UNSENT exactly.
        val state = EntityState.UNSENT

        val locationQuery = "SELECT MIN(timestamp) AS time " +
                "FROM location " +
                "WHERE state <= ${state.value} " +
                "AND tripId = $tripId"

        var crashQuery = "SELECT MIN(timestamp) AS time " +
                "FROM crash " +
                "WHERE state = ${state.value} " +
                "AND tripId = $tripId"

        if (crashTypes.isNotEmpty()) {
            // Type values are quoted as text and joined with commas. An empty list leaves crashes
            // unfiltered by type.
            val types = crashTypes.joinToString { "'${it.value}'" }
            crashQuery += " AND type IN ( $types )"
        }

        var distractionQuery = "SELECT MIN(timestamp) AS time " +
                "FROM distraction " +
                "WHERE state = ${state.value} " +
                "AND tripId = $tripId"

        // A PARTIAL distraction counts from its end, timestamp + duration. Distractions with no
        // duration are left out.
        var distractionDurationQuery = "SELECT MIN(timestamp + duration) AS time " +
                "FROM distraction " +
                "WHERE state = ${EntityState.PARTIAL.value} " +
                "AND tripId = $tripId " +
                "AND duration IS NOT NULL"

        if (distractionTypes.isNotEmpty()) {
            val types = distractionTypes.joinToString { "'${it.value}'" }
            // The same type filter applies to both distraction subqueries.
            distractionQuery += " AND type IN ($types)"
            distractionDurationQuery += " AND type IN ($types)"
        }

        var eventQuery = "SELECT MIN(timestamp) AS time FROM event WHERE state = ${state.value} AND tripId = $tripId"

        if (eventTypes.isNotEmpty()) {
            // Types are quoted as text. An empty list adds no type filter at all.
            val types = eventTypes.joinToString { "'${it.value}'" }
            eventQuery += " AND type IN ($types)"
        }

        // Each subquery yields one row, NULL when nothing matches. The outer filter drops those,
        // so the result is null only when no source has unsent data. For example, a location at
        // 1000 and a crash at 800 give 800.
        val query = "SELECT MIN(time) " +
                "FROM ( " +
                "    $locationQuery " +
                "    UNION $crashQuery " +
                "    UNION $distractionQuery " +
                "    UNION $distractionDurationQuery " +
                "    UNION $eventQuery " +
                ") " +
                "WHERE time IS NOT NULL"

        return getTimestampWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun getMaxTimestamp(tripId:Long):Long? {
        // Like updateTripEndTime but only reads. Durations are not added, and both a distraction's
        // start and an event's start are used. Null when the trip has no such rows.
        val query = "SELECT MAX(timestamp) FROM " +
                "(SELECT timestamp AS timestamp FROM crash WHERE tripId = $tripId " +
                "UNION " +
                "SELECT timestamp AS timestamp FROM event WHERE tripId = $tripId " +
                "UNION " +
                "SELECT timestamp AS timestamp FROM location WHERE tripId = $tripId " +
                "AND valid = 1 " +
                "UNION " +
                "SELECT timestamp AS timestamp FROM distraction WHERE tripId = $tripId" +
                ")"
        return getTimestampWithRawQuery(SimpleSQLiteQuery(query))
    }

    /**
     * Deletes the sent events stamped before [timestamp], in every trip.
     */
    @Query("DELETE FROM event WHERE timestamp < :timestamp AND state = :sent")
    fun deleteAllEvents(timestamp: Long, sent: EntityState = EntityState.SENT)

    /**
     * Deletes what the trip recorded (locations, events, crashes, distractions and transitions)
     * and keeps the trip row.
     */
    @Transaction
    fun deleteTripData(tripId: Long) {
        // Table names come from this fixed list, and tripId is bound as an argument. Under
        // @Transaction the five deletes take effect together.
        listOf("location", "event", "crash", "distraction", "transition").forEach { table ->
            deleteEntitiesWithRawQuery(SimpleSQLiteQuery("DELETE FROM $table WHERE tripId = ?", arrayOf(tripId)))
        }
    }

    /**
     * Room runs this query again and emits through the LiveData when the trip table changes.
     */
    @Query("SELECT * FROM trip WHERE id = :tripId")
    fun observeTrip(tripId: Long):LiveData<TripEntity>

    fun getLastFinishedTrip(type: ConnectivityEntity, deviceId: String): TripEntity? {
        //Eliminar el trip invalid, last trip only for finished trips
        val finishedStatus = TripEntityStatus.FINISHED.value
        // Uses both the type and the device, matches FINISHED only, and picks the latest endTime.
        val query = "SELECT * FROM trip " +
                "WHERE endTime IS NOT NULL " +
                "AND type == '${type.value}' " +
                "AND deviceId == ? " +
                "AND status == $finishedStatus " +
                "ORDER BY endTime DESC LIMIT 1"

        return getEntityWithRawQuery(SimpleSQLiteQuery(query, arrayOf(deviceId)))
    }

    fun getLastTrip(type: ConnectivityEntity, useInvalids: Boolean): TripEntity? {
        // With useInvalids, INVALID trips can be returned as the last trip too. Otherwise only
        // FINISHED trips match. Either way the trip with the latest endTime is picked.
        val query = "SELECT * FROM trip " +
                "WHERE endTime IS NOT NULL " +
                "AND type == '${type.value}' " +
                (if (useInvalids) {
                    val finishedStatus = TripEntityStatus.FINISHED.value
                    val invalidStatus = TripEntityStatus.INVALID.value
                    "AND (status == $finishedStatus OR status == $invalidStatus) "
                } else {
                    val finishedStatus = TripEntityStatus.FINISHED.value
                    "AND status == $finishedStatus "
                }) +
                "ORDER BY endTime DESC LIMIT 1"

        return getEntityWithRawQuery(SimpleSQLiteQuery(query))
    }

    fun getTripsByMode(mode: DriveModeEntity): List<TripEntity> {
        val invalidStatus = TripEntityStatus.INVALID.value
        // The mode value is bound as an argument. INVALID trips are excluded and results come
        // oldest first.
        val query = "SELECT * FROM trip " +
                " WHERE status != $invalidStatus " +
                "AND mode = ? " +
                "ORDER BY startTime"

        return getEntitiesWithRawQuery(SimpleSQLiteQuery(query, arrayOf(mode.value)))
    }
}
