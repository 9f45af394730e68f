/*
 * Builds the main Room database, file main.db, from the Context held in the Koin scope;
 * DatabaseModule registers it as scoped, so each DriveKit scope builds it once.
 */
package com.telnono.drivekit.di

import android.content.Context
import androidx.room.Room
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val roomDatabaseFactory: RoomDatabaseFactory by lazy { RoomDatabaseFactory() }

internal class RoomDatabaseFactory : (Scope, ParametersHolder) -> DriveKitRoomDatabase {

    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): DriveKitRoomDatabase {
        // Resolution throws if no Context is registered.
        val context: Context = scope.get()
        return Room.databaseBuilder(
            context,
            DriveKitRoomDatabase::class.java,
            "main.db"
        ).build()
    }

}
