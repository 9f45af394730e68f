/*
 * Koin definition function that returns a new EventRepositoryImpl on every call and ignores the
 * scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.repository.implementation.EventRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object EventRepositoryFactory : (Scope, ParametersHolder) -> EventRepositoryImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): EventRepositoryImpl {
        return EventRepositoryImpl()
    }
}
