/*
 * Keeps one shared Room database of LogEntity rows, with severities stored as ints, and exposes a
 * log DAO built on this database.
 */
package com.telnono.rorschach.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.telnono.rorschach.storage.dao.LogDao
import com.telnono.rorschach.storage.dao.LogDaoImpl
import com.telnono.rorschach.storage.model.LogEntity

/**
 * The local log store. Its DAO is the written-out [LogDaoImpl].
 */
@Database(entities = [LogEntity::class], version = 1, exportSchema = false)
@TypeConverters(SeverityConverter::class)
abstract class RorschachDatabase : RoomDatabase() {

    /**
     * Created on first read, once Room has finished constructing the database it wraps.
     */
    val logDao: LogDao by lazy { LogDaoImpl(this) }

    companion object {
        private const val DB_NAME = "rorschach.db"

        @Volatile
        private var instance: RorschachDatabase? = null

        /**
         * The volatile read skips the lock once an instance exists, and the second check inside
         * keeps two threads from building two databases.
         */
        fun getInstance(context: Context): RorschachDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, RorschachDatabase::class.java, DB_NAME)
                .build().also { instance = it }
        }
    }
}
