package com.telnono.drivekit.migrator

import com.telnono.drivekit.migrator.model.MigrationType

/**
 * Moves the data a previous SDK left on the device into DriveKit's storage.
 */
interface Migrator {

    /**
     * Migrates the data of [type]'s SDK and returns how many records were moved.
     */
    fun migrate(type: MigrationType): Int
}
