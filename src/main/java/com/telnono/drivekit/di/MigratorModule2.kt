/*
 * Adds MigratorImplementation2 to the DriveKit scope of the given Koin module and builds it
 * through MigratorInstanceFactory.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.MigratorImplementation2
import com.telnono.drivekit.shared.DriveKit
import org.koin.dsl.bind

object MigratorModule2 {

    fun defineModule(module: org.koin.core.module.Module) {
        module.apply {
            scope<DriveKit> {
                // The bind lets code that asks for Migrator receive this same scoped instance.
                scoped<MigratorImplementation2>(definition = MigratorInstanceFactory) bind Migrator::class
            } }
    }
}
