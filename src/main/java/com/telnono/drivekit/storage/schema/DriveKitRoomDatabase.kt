package com.telnono.drivekit.storage.schema

import androidx.room.RoomDatabase
import com.telnono.drivekit.storage.dao.BatteryDao
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.SettingDao
import com.telnono.drivekit.storage.dao.TransitionDao
import com.telnono.drivekit.storage.dao.TripDao

/**
 * Room generates the implementation of this class and of every DAO accessor declared below, so
 * each accessor stays abstract.
 */
internal abstract class DriveKitRoomDatabase : RoomDatabase() {

    abstract fun tripDao(): TripDao

    abstract fun locationDao(): LocationDao

    abstract fun eventDao(): EventDao

    abstract fun transitionDao(): TransitionDao

    abstract fun settingsDao(): SettingDao

    abstract fun batteryDao(): BatteryDao

    abstract fun crashDao(): CrashDao

    /**
     * The accessor name and its return type differ; callers asking for synchronization access
     * receive a DistractionDao.
     */
    abstract fun synchronizationDao(): DistractionDao
}
