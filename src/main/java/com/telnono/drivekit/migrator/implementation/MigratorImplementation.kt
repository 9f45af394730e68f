/*
 * Dispatches a migration by type: NONE moves nothing and returns 0, and DIGITAL_DRIVER_2 runs a
 * new DigitalDriver2Migrator and returns its count.
 */
package com.telnono.drivekit.migrator.implementation

import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.digitaldriver2.DigitalDriver2Migrator
import com.telnono.drivekit.migrator.model.MigrationType

/**
 * Runs the migrator of the given type.
 */
class MigratorImplementation : Migrator {

    override fun migrate(type: MigrationType): Int =
        when (type) {
            MigrationType.NONE -> 0
            MigrationType.DIGITAL_DRIVER_2 -> DigitalDriver2Migrator().migrate(type)
        }
}
