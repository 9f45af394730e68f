/*
 * Koin definition function that returns a new CrashRepositoryImpl on every call and ignores both
 * the scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.repository.implementation.CrashRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CrashRepositoryFactory : (Scope, ParametersHolder) -> CrashRepositoryImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): CrashRepositoryImpl {
        return CrashRepositoryImpl()
    }
}
