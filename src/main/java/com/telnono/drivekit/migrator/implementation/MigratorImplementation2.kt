package com.telnono.drivekit.migrator.implementation

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.model.MigrationType

/**
 * The migrator for a first install: there is no previous SDK's data, so nothing is moved.
 */
internal class MigratorImplementation2 : Migrator {

    override fun migrate(type: MigrationType): Int {
        // Any other type is only logged. This migrator always returns 0.
        if (type != MigrationType.NONE) {
            Log.w("No migration of '$type' data with this migrator", tag = LogTag.DRIVEKIT)
        }
        return 0
    }
}
