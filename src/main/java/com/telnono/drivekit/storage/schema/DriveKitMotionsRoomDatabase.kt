package com.telnono.drivekit.storage.schema

import androidx.room.Database
import androidx.room.RoomDatabase
import com.telnono.drivekit.storage.dao.ConfigDao
import com.telnono.drivekit.storage.entities.MotionEntity

/**
 * The motion samples, kept in their own file apart from the main database.
 */
@Database(entities = [MotionEntity::class], version = 1, exportSchema = false)
internal abstract class DriveKitMotionsRoomDatabase : RoomDatabase() {

    /**
     * Room generates the body of this accessor in the database subclass.
     */
    abstract fun configurationDao(): ConfigDao
}
