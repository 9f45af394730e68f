/*
 * Bulk-writes motion samples and reads one trip's samples back oldest first; insertAll returns row
 * ids in list order and, lacking a conflict strategy, aborts on a duplicate key.
 */
package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.MotionEntity

/**
 * Motion samples in the motions database.
 */
@Dao
interface ConfigDao : RawQueryableDao<MotionEntity> {

    @Insert
    fun insertAll(motions: List<MotionEntity>): List<Long>

    @Query("SELECT * FROM motion WHERE tripId = :tripId ORDER BY timestamp")
    fun findByTripId(tripId: Long): List<MotionEntity>
}
