/*
 * Koin definition function that returns a new LocationRepositoryImpl on every call and ignores
 * both the scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.repository.implementation.LocationRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LocationRepositoryFactory : (Scope, ParametersHolder) -> LocationRepositoryImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): LocationRepositoryImpl {
        return LocationRepositoryImpl()
    }
}
