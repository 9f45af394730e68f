/*
 * Builds the Room database for motion data, stored as motion.db in the app's database directory,
 * using the Android Context resolved from the Koin scope.
 */
package com.telnono.drivekit.di

import android.content.Context
import androidx.room.Room
import com.telnono.drivekit.storage.schema.DriveKitMotionsRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val motionsRoomDatabaseFactory: MotionsRoomDatabaseFactory by lazy { MotionsRoomDatabaseFactory() }

internal class MotionsRoomDatabaseFactory : (Scope, ParametersHolder) -> DriveKitMotionsRoomDatabase {

    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): DriveKitMotionsRoomDatabase {
        // Resolution throws if no Context definition is reachable from this scope.
        val context: Context = scope.get()
        return Room.databaseBuilder(
            context,
            DriveKitMotionsRoomDatabase::class.java,
            "motion.db"
        ).build()
    }

}
