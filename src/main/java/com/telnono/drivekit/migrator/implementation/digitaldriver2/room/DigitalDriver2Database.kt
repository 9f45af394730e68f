/*
 * Room schema for the file named NAME, version 1, holding only CrashEventEntity. open builds a new
 * handle on each call, and the caller must close it.
 */
package com.telnono.drivekit.migrator.implementation.digitaldriver2.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.dao.CrashEventDao
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.entities.CrashEventEntity

/**
 * The database DigitalDriver2 left on the device.
 */
@Database(entities = [CrashEventEntity::class], version = 1, exportSchema = false)
abstract class DigitalDriver2Database : RoomDatabase() {

    abstract fun crashEventDao(): CrashEventDao

    companion object {
        const val NAME = "digitaldriver2.db"

        /**
         * No migrations are added, so the file is expected to be at version 1.
         */
        fun open(context: Context): DigitalDriver2Database =
            Room.databaseBuilder(context, DigitalDriver2Database::class.java, NAME).build()
    }
}
