/*
 * Room data access for the event table: inserting events, looking them up by trip, id and type,
 * updating their state, and deleting them by trip or by age once sent. It also lists the events
 * not yet sent, in time order. Declared queries bind ActivityType and EntityState through the type
 * converters, while the default methods write code() values into hand-built SQL run through
 * RawQueryableDao.
 */
package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.sqlite.db.SimpleSQLiteQuery
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.EventEntity
import com.telnono.octokit.common.now

@Dao
interface EventDao : RawQueryableDao<EventEntity> {

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(event: EventEntity): Long

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(events: List<EventEntity>): List<Long>

  @Query("SELECT * FROM event WHERE tripId = :tripId")
  fun findAllByTripId(tripId: Long): List<EventEntity>

  @Query("SELECT * FROM event WHERE tripId = :tripId AND type in (:types)")
  fun findByTripIdAndTypes(
    tripId: Long,
    types: List<ActivityType>,
  ): List<EventEntity>

  @Query("SELECT * FROM event WHERE id = :id")
  fun findById(id: Long): EventEntity?

  @Query("DELETE FROM event WHERE id = :id")
  fun deleteById(id: Long)

  @Query("UPDATE event SET state = :state WHERE id = :id")
  fun updateState(
    id: Long,
    state: EntityState,
  )

  @Query("UPDATE event SET state = :state WHERE id in (:ids)")
  fun updateStates(
    ids: List<Long>,
    state: EntityState,
  )

  @Query("SELECT COUNT(*) FROM event WHERE tripId = :tripId")
  fun countByTripId(tripId: Long): Int

  /**
   * With the default null, the second condition is true for every row, so all events are deleted.
   * With an id, only that trip's events are deleted.
   */
  @Query("DELETE FROM event WHERE tripId = :tripId OR :tripId is NULL")
  fun deleteAllEvents(tripId: Long? = null)

  /**
   * maxAge and now() are bound as parameters, with now() read once per call. For example, a SENT
   * event at timestamp 1000 with maxAge 500 is removed once now() passes 1500. Events in other
   * states are kept whatever their age.
   */
  fun deleteOldSentEvents(maxAge: Long) {
    // language=RoomSql
    deleteEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
              DELETE FROM event
              WHERE timestamp + ? < ?
              AND state is ${EntityState.SENT.code()}
          """,
        arrayOf(
          maxAge,
          now(),
        ),
      ),
    )
  }

  /**
   * Not sent means any state other than SENT. A row whose state is NULL does not match, since !=
   * against NULL is never true.
   */
  fun findNotSentByTripIdAndTypes(
    tripId: Long,
    types: List<ActivityType>,
  ): List<EventEntity> {
    return getEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
    SELECT * FROM event 
    WHERE tripId = $tripId
    AND state != ${EntityState.SENT.code()}
    AND type in (
        ${types.joinToString { code -> "'${code.code()}'" }}
    )
    ORDER BY timestamp""",
      ),
    )
  }

  /**
   * Same selection as findNotSentByTripIdAndTypes but without the type filter, oldest first.
   */
  fun findNotSentByTripId(tripId: Long): List<EventEntity> {
    return getEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
          SELECT * FROM event 
          WHERE tripId = $tripId
          AND state != ${EntityState.SENT.code()}
          ORDER BY timestamp
          """,
      ),
    )
  }
}
