package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One shared factory instance, created lazily on first access.
 */
internal val tripDaoFactory: TripDaoFactory by lazy { TripDaoFactory() }

internal class TripDaoFactory : (Scope, ParametersHolder) -> TripDao {

    /**
     * The TripDao handed out is what tripDao() returns on the scoped database instance.
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): TripDao = scope.get<DriveKitRoomDatabase>().tripDao()

}
