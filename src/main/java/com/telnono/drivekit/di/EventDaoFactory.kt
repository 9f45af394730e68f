package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One shared factory instance, created lazily on first access.
 */
internal val eventDaoFactory: EventDaoFactory by lazy { EventDaoFactory() }

internal class EventDaoFactory : (Scope, ParametersHolder) -> EventDao {

    /**
     * The EventDao handed out is what eventDao() returns on the scoped database instance.
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): EventDao = scope.get<DriveKitRoomDatabase>().eventDao()

}
