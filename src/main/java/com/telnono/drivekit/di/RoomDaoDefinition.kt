/*
 * Supplies the CrashDao for Koin: it takes the resolving scope and parameters, and resolves the
 * main Room database from that scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RoomDaoDefinition : Function2<Scope, ParametersHolder, CrashDao> {
    /**
     * Returns the database's crashDao; parameters are ignored.
     */
    override fun invoke(scope: Scope, p1: ParametersHolder): CrashDao {
        // The database must be resolvable from this scope, or get throws.
        return scope.get<DriveKitRoomDatabase>().crashDao()
    }
}
