/*
 * Koin definition function that returns a new MotionRepositoryImpl on every call and ignores the
 * scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.storage.repository.implementation.MotionRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object MotionRepositoryFactory : (Scope, ParametersHolder) -> MotionRepositoryImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): MotionRepositoryImpl {
        return MotionRepositoryImpl()
    }
}
