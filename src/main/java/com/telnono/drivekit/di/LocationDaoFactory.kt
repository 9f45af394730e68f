package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One shared factory instance, created lazily on first access.
 */
internal val locationDaoFactory: LocationDaoFactory by lazy { LocationDaoFactory() }

internal class LocationDaoFactory : (Scope, ParametersHolder) -> LocationDao {

    /**
     * The LocationDao handed out is what locationDao() returns on the scoped database.
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): LocationDao = scope.get<DriveKitRoomDatabase>().locationDao()

}
