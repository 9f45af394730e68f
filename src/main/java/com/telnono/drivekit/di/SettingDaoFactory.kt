package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.SettingDao
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One shared factory instance, created lazily and reused for every resolution.
 */
internal val settingDaoFactory: SettingDaoFactory by lazy { SettingDaoFactory() }

internal class SettingDaoFactory : (Scope, ParametersHolder) -> SettingDao {

    /**
     * The SettingDao handed out is what settingsDao() returns on the scoped database.
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): SettingDao = scope.get<DriveKitRoomDatabase>().settingsDao()

}
