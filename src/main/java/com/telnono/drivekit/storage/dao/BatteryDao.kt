/*
 * Stores battery readings per trip: insert replaces a row whose key already exists and returns its
 * row id, and the trip query returns readings oldest first.
 */
package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.BatteryEntity

@Dao
interface BatteryDao : RawQueryableDao<BatteryEntity> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(battery: BatteryEntity): Long

    @Query("SELECT * FROM battery WHERE tripId = :tripId ORDER BY timestamp")
    fun getBatteriesByTrip(tripId: Long): List<BatteryEntity>
}
