/*
 * Koin definition function that returns a new DistractionRepositoryImpl on every call and ignores
 * both the scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.repository.implementation.DistractionRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DistractionRepositoryFactory : (Scope, ParametersHolder) -> DistractionRepositoryImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): DistractionRepositoryImpl {
        return DistractionRepositoryImpl()
    }
}
