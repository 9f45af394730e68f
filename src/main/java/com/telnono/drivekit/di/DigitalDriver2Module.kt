/*
 * Adds a DigitalDriver2Migrator to the DriveKit scope of the given Koin module, resolvable by its
 * own type and by Migrator.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.digitaldriver2.DigitalDriver2Migrator
import com.telnono.drivekit.shared.DriveKit
import org.koin.dsl.bind

object DigitalDriver2Module {

    fun defineModule(module: org.koin.core.module.Module) {
        module.apply { scope<DriveKit> {

            // With scoped, each DriveKit scope instance keeps one migrator and reuses it.
            scoped { DigitalDriver2Migrator() } bind Migrator::class
        } }
    }
}
