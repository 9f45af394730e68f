/*
 * Gives crash rows typed inserts, lookups by id and trip, counts, deletes and a bulk state update,
 * beside the inherited raw queries. Both inserts replace a row whose key already exists, so saving
 * a crash again with the same id overwrites it.
 */
package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.CrashEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.EntityState

@Dao
internal interface CrashDao : RawQueryableDao<CrashEntity> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(crash: CrashEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(crashes: List<CrashEntity>): List<Long>

    @Query("SELECT * FROM crash ORDER BY timestamp")
    fun getAll(): List<CrashEntity>

    /**
     * Results are oldest first, as with getAll.
     */
    @Query("SELECT * FROM crash WHERE tripId = :tripId ORDER BY timestamp")
    fun findByTripId(tripId: Long): List<CrashEntity>

    /**
     * Null when no crash has this id.
     */
    @Query("SELECT * FROM crash WHERE id = :id")
    fun findById(id: Long): CrashEntity?

    @Query("SELECT COUNT(*) FROM crash WHERE tripId = :tripId")
    fun countByTripId(tripId: Long): Int

    @Query("DELETE FROM crash WHERE id = :id")
    fun deleteById(id: Long)

    /**
     * A null type deletes every crash.
     */
    @Query("DELETE FROM crash WHERE type = :type OR :type IS NULL")
    fun deleteByType(type: CrashEntityType?)

    /**
     * An empty ids list expands to an empty IN set and changes no rows.
     */
    @Query("UPDATE crash SET state = :state WHERE id in (:ids)")
    fun updateStates(ids: List<Long>, state: EntityState)
}
