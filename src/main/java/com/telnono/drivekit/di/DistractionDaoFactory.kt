/*
 * Supplies DistractionDao for Koin by resolving the scope's DriveKitRoomDatabase, so the DAO works
 * on that scope's single database instance.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Lazy init is synchronized by default, so every registration reuses one factory object created on
 * first access.
 */
internal val distractionDaoFactory: DistractionDaoFactory by lazy { DistractionDaoFactory() }

internal class DistractionDaoFactory : (Scope, ParametersHolder) -> DistractionDao {

    /**
     * The DistractionDao handed out is what synchronizationDao() returns on the scoped database.
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): DistractionDao = scope.get<DriveKitRoomDatabase>().synchronizationDao()

}
