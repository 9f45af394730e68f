/*
 * Declares the Room database that holds eight entity tables, with DbConverters handling column
 * types that Room cannot store directly. Room generates the concrete subclass, and each abstract
 * accessor returns a DAO bound to this database. Callers build one instance through Room's builder
 * and then ask it for the DAO they need.
 */
package com.telnono.drivekit.storage.schema

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.telnono.drivekit.storage.DbConverters
import com.telnono.drivekit.storage.dao.BatteryDao
import com.telnono.drivekit.storage.dao.CleanupDao
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.dao.DeviceDao
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.LocationDao2
import com.telnono.drivekit.storage.dao.SettingDao
import com.telnono.drivekit.storage.dao.TransitionDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.dao.TripStatusDao
import com.telnono.drivekit.storage.entities.BatteryEntity
import com.telnono.drivekit.storage.entities.CrashEntity
import com.telnono.drivekit.storage.entities.DeviceEntity
import com.telnono.drivekit.storage.entities.DistractionEntity
import com.telnono.drivekit.storage.entities.EventEntity
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.storage.entities.TripTransitionEntity

/**
 * The schema is version 1 and is not exported. Changing any listed entity's columns needs a higher
 * version plus a migration or destructive fallback, otherwise Room refuses to open an existing
 * database.
 */
@Database(
    entities = [
        TripEntity::class, LocationEntity::class, EventEntity::class, CrashEntity::class,
        DistractionEntity::class, DeviceEntity::class, BatteryEntity::class, TripTransitionEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * The converters are registered database-wide, so every entity and DAO here can use the types they
 * convert.
 */
@TypeConverters(DbConverters::class)
internal abstract class DriveKitRoomDatabase : RoomDatabase() {

    abstract fun tripDao(): TripDao

    abstract fun locationDao(): LocationDao

    abstract fun eventDao(): EventDao

    abstract fun transitionDao(): TransitionDao

    abstract fun settingsDao(): SettingDao

    abstract fun batteryDao(): BatteryDao

    abstract fun crashDao(): CrashDao

    abstract fun synchronizationDao(): DistractionDao

    abstract fun deviceDao(): DeviceDao

    abstract fun tripStatusDao(): TripStatusDao

    abstract fun cleanupDao(): CleanupDao

    abstract fun locationDao2(): LocationDao2
}
