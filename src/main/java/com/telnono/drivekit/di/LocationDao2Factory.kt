/*
 * Supplies LocationDao2 for Koin from the scope's DriveKitRoomDatabase, so it shares that scope's
 * single database.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.dao.LocationDao2
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Created once on first access; the factory holds no state.
 */
internal val locationDao2Factory: LocationDao2Factory by lazy { LocationDao2Factory() }

internal class LocationDao2Factory : (Scope, ParametersHolder) -> LocationDao2 {

    /**
     * The LocationDao2 handed out is what locationDao2() returns on the scoped database.
     */
    override fun invoke(
        scope: Scope,
        _parameters: ParametersHolder
    ): LocationDao2 = scope.get<DriveKitRoomDatabase>().locationDao2()

}
