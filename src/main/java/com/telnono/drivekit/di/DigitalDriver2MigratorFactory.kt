/*
 * Koin definition that builds a fresh DigitalDriver2Migrator each time it is invoked, ignoring the
 * scope and any passed parameters.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.migrator.implementation.digitaldriver2.DigitalDriver2Migrator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DigitalDriver2MigratorFactory : Function2<Scope, ParametersHolder, DigitalDriver2Migrator> {
    override fun invoke(p1: Scope, p2: ParametersHolder): DigitalDriver2Migrator {
        return DigitalDriver2Migrator()
    }
}
