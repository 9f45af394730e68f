/*
 * Registers the main and motions Room databases under the DriveKit scope, so each scope builds
 * each database at most once, and every DAO resolved in that scope shares the same database
 * instance.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.schema.DriveKitMotionsRoomDatabase
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.module.Module
import org.koin.dsl.bind

internal object DatabaseModule : (Module) -> Unit {
    override fun invoke(module: Module) = registerDatabases(module)

    private fun registerDatabases(module: Module) {
        with(module) {
            scope<DriveKit> {
                // DAO definitions call get<DriveKitRoomDatabase>() and are resolved against this
                // entry.
                scoped<DriveKitRoomDatabase>(definition = roomDatabaseFactory) bind DriveKitRoomDatabase::class
                scoped<DriveKitMotionsRoomDatabase>(definition = motionsRoomDatabaseFactory) bind DriveKitMotionsRoomDatabase::class
            }
        }
    }
}
