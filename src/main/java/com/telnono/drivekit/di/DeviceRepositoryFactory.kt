/*
 * Koin definition function that returns a new DeviceRepositoryImpl on every call and ignores both
 * the scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.repository.implementation.DeviceRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceRepositoryFactory : (Scope, ParametersHolder) -> DeviceRepositoryImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): DeviceRepositoryImpl {
        return DeviceRepositoryImpl()
    }
}
