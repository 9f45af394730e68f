/*
 * Koin definition function that returns a new MigratorImplementation2 on every call and ignores
 * both the scope and the parameters it is given.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.migrator.implementation.MigratorImplementation2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal data object MigratorInstanceFactory : (Scope, ParametersHolder) -> MigratorImplementation2{
    override fun invoke(p1: Scope, p2: ParametersHolder): MigratorImplementation2 {
        return MigratorImplementation2()
    }
}
