/*
 * Registers the migrator in the DriveKit scope, bound to the Migrator interface so callers depend
 * on that type. One instance is kept per scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.MigratorImplementation
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind

object MigratorModule {
    fun Module.defineModule() {
        scope(named<DriveKit>()) {
            scoped<MigratorImplementation>(definition = MigratorFactory) bind Migrator::class
        }
    }

    /**
     * Matches Koin's definition shape; both arguments are ignored and a new MigratorImplementation
     * is returned on each invocation.
     */
    object MigratorFactory : Function2<Scope, ParametersHolder, MigratorImplementation> {
        override fun invoke(p1: Scope, p2: ParametersHolder): MigratorImplementation {
            return MigratorImplementation()
        }
    }
}
