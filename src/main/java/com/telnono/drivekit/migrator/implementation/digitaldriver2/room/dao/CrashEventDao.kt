/*
 * Room access to the crash_event table: a bulk insert, and a read of every row ordered by
 * timestampSeconds, ascending.
 */
package com.telnono.drivekit.migrator.implementation.digitaldriver2.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.entities.CrashEventEntity

@Dao
interface CrashEventDao {

    @Insert
    fun insertAll(crashEvents: List<CrashEventEntity>)

    @Query("SELECT * FROM crash_event ORDER BY timestampSeconds")
    fun getAll(): List<CrashEventEntity>
}
