/*
 * Supplies the ConfigDao for Koin by resolving the motions Room database from the given scope and
 * asking it for its configuration DAO; parameters go unused.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.ConfigDao
import com.telnono.drivekit.storage.schema.DriveKitMotionsRoomDatabase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MotionsDaoDefinition : Function2<Scope, ParametersHolder, ConfigDao> {
    override fun invoke(scope: Scope, p1: ParametersHolder): ConfigDao {
        return scope.get<DriveKitMotionsRoomDatabase>().configurationDao()
    }
}
