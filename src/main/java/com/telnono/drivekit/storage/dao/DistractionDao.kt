/*
 * Room data access for the distraction table, keyed by trip: inserting rows, finding them by trip,
 * id and type, tracking sending through the state column, and setting each distraction's duration.
 * Declared queries bind DistractionType2 and EntityState parameters through the type converters.
 * The default methods instead build SQL text by hand from code() values and run it through the
 * RawQueryableDao helpers. Rows with a NULL duration are the ones the fill methods and deleteOpen
 * act on.
 */
package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.sqlite.db.SimpleSQLiteQuery
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.DistractionEntity
import com.telnono.drivekit.storage.entities.DistractionType2
import com.telnono.drivekit.storage.entities.EntityState

@Dao
internal interface DistractionDao : RawQueryableDao<DistractionEntity> {

  /**
   * REPLACE means a row that clashes on a key is replaced by the new one, and the returned Long is
   * the row id.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(distractionEntity: DistractionEntity): Long

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(collisionEntityList: List<DistractionEntity>): List<Long>

  @Query("DELETE FROM distraction WHERE tripId = :tripId")
  fun deleteByTripId(tripId: Long)

  @Query("SELECT * FROM distraction WHERE tripId = :tripId AND type = :type")
  fun findByTripIdAndType(
    tripId: Long,
    type: DistractionType2,
  ): DistractionEntity?

  @Query("SELECT * FROM distraction WHERE tripId = :tripId AND type in (:types)")
  fun findByTripIdAndTypes(
    tripId: Long,
    types: List<DistractionType2>,
  ): List<DistractionEntity>

  @Query("SELECT * FROM distraction WHERE id = :id")
  fun findById(id: Long): DistractionEntity?

  @Query("SELECT * FROM distraction WHERE tripId = :tripId")
  fun findAllByTripId(tripId: Long): List<DistractionEntity>

  @Query("DELETE FROM distraction WHERE id = :id")
  fun deleteById(id: Long)

  /**
   * Sets the same duration on every distraction of the trip, whether open or not.
   */
  @Query("UPDATE distraction SET duration = :duration WHERE tripId = :tripId")
  fun updateDuration(
    tripId: Long,
    duration: Long,
  )

  /**
   * Only rows with a NULL duration change; for example, timestamp 1000 and until 4000 give a
   * duration of 3000.
   */
  @Query("UPDATE distraction SET duration = :until - timestamp WHERE tripId = :tripId and duration is NULL")
  fun updateDurationUntil(
    tripId: Long,
    until: Long,
  )

  /**
   * A null duration writes NULL into every row of the trip, which puts them all back in reach of
   * the fill methods and deleteOpen.
   */
  @Query("UPDATE distraction SET duration = :duration WHERE tripId = :tripId")
  fun updateDurationNullable(
    tripId: Long,
    duration: Long?,
  )

  @Query("UPDATE distraction SET state = :state WHERE id = :id")
  fun updateState(
    id: Long,
    state: EntityState,
  )

  @Query("UPDATE distraction SET state = :state WHERE id in (:ids)")
  fun updateStates(
    ids: List<Long>,
    state: EntityState,
  )

  @Query("SELECT COUNT(*) FROM distraction WHERE tripId = :tripId")
  fun countByTripId(tripId: Long): Int

  @Query("DELETE FROM distraction")
  fun deleteAll()

  @Query("DELETE FROM distraction WHERE tripId = :tripId AND type in (:types)")
  fun deleteByTripAndTypes(
    tripId: Long,
    types: List<DistractionType2>,
  )

  @Query("DELETE FROM distraction WHERE type in (:types)")
  fun deleteByTypes(types: List<DistractionType2>)

  @Query("DELETE FROM distraction WHERE duration IS NULL")
  fun deleteOpen()

  /**
   * There is no WHERE clause, so every distraction of every trip is marked.
   */
  @Query("UPDATE distraction SET state = :sent")
  fun markAllSent(sent: EntityState = EntityState.SENT)

  @Query("UPDATE distraction SET state = :sent WHERE tripId = :tripId")
  fun markSentByTripId(
    tripId: Long,
    sent: EntityState = EntityState.SENT,
  )

  /**
   * A null tripId leaves the distraction attached to no trip.
   */
  @Query("UPDATE distraction SET tripId = :tripId WHERE id = :id")
  fun updateTripId(
    id: Long,
    tripId: Long?,
  )

  /**
   * Sets the end of the distraction to [time] by its duration.
   */
  @Query("UPDATE distraction SET duration = :time - timestamp WHERE id = :id")
  fun updateEndTime(
    id: Long,
    time: Long,
  )

  /**
   * Moves the start to [time]; a known end stays where it was.
   */
  @Query("UPDATE distraction SET duration = duration + timestamp - :time, timestamp = :time WHERE id = :id")
  fun updateStartTime(
    id: Long,
    time: Long,
  )

  /**
   * The subquery reads endTime from the trip whose id equals the row's tripId. If no such trip
   * exists or its endTime is NULL, the subquery yields NULL and the duration stays NULL.
   */
  fun fillMissingDurations() {
    updateEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
        UPDATE distraction 
        SET duration = (
           SELECT endTime - timestamp
           FROM trip
           WHERE id = tripId
        )
        WHERE duration IS NULL
      """,
      ),
    )
  }

  /**
   * Makes the same change as updateDurationUntil, but across all trips. The until value is a Long
   * written straight into the SQL text; for example, until 4000 with timestamp 1000 gives 3000.
   */
  fun fillDurationsUntil(until: Long) {
    updateEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
        UPDATE distraction 
        SET duration = $until - timestamp
        WHERE duration IS NULL
      """,
      ),
    )
  }

  /**
   * Each type becomes a quoted code() literal, and the literals are joined by commas, so two types
   * give an IN list of two strings. The type column is therefore compared against code() text
   * rather than bound through the converter.
   */
  fun fillDurationsForTypesUntil(
    until: Long,
    types: List<DistractionType2>,
  ) {
    updateEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
        UPDATE distraction 
        SET duration = $until - timestamp
        WHERE duration IS NULL
        AND type in (${
          types.joinToString {
            "'${it.code()}'"
          }
        })
      """,
      ),
    )
  }

  /**
   * Combines the trip-endTime subquery of fillMissingDurations with the type filter of
   * fillDurationsForTypesUntil.
   */
  fun fillDurationsForTypes(types: List<DistractionType2>) {
    updateEntitiesWithRawQuery(
      query =
      SimpleSQLiteQuery(
        """
        UPDATE distraction 
        SET duration = (
           SELECT endTime - timestamp
           FROM trip
           WHERE id = tripId
        )
        WHERE duration IS NULL
        AND type in (${
          types.joinToString {
            "'${it.code()}'"
          }
        })
      """,
      ),
    )
  }

  /**
   * Distractions of the given trip that are unsent, or partial with a known
   * duration, ordered by their time.
   */
  fun findPendingByTripId(tripId: Long): List<DistractionEntity> {
    // The states are compared by their code() values written into the SQL, and the tripId is
    // written in the same way.
    val queryDistractionNotSent = EntityState.UNSENT.code()
    val queryDistractionPartial = EntityState.PARTIAL.code()

    // A PARTIAL row with a NULL duration is left out until something sets its duration, for
    // example one of the fill methods.
    return getEntitiesWithRawQuery(
      SimpleSQLiteQuery(
        """
          SELECT * FROM distraction 
          WHERE tripId = $tripId 
          AND (
              state = $queryDistractionNotSent 
              OR (
                  state = $queryDistractionPartial 
                  AND duration IS NOT NULL
              )
          )
          ORDER BY timestamp
          """,
      ),
    )
  }
}
