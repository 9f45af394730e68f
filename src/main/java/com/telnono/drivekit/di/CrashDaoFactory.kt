package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One shared factory instance, created on first use of this property.
 */
internal val crashDaoFactory: CrashDaoFactory by lazy { CrashDaoFactory() }

internal class CrashDaoFactory : (Scope, ParametersHolder) -> CrashDao {

    /**
     * Each resolution asks the scope for the database and returns its crashDao().
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): CrashDao = scope.get<DriveKitRoomDatabase>().crashDao()

}
