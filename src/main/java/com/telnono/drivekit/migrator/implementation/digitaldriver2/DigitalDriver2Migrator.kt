/*
 * Koin supplies the context and the crash DAO from the DriveKit scope. migrate reads the old Room
 * file, closes it, inserts the converted crashes, and then deletes the file.
 */
package com.telnono.drivekit.migrator.implementation.digitaldriver2

import android.content.Context
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.DigitalDriver2Database
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.entities.toStorageEntity
import com.telnono.drivekit.migrator.model.MigrationType
import com.telnono.drivekit.storage.dao.CrashDao
import org.koin.core.component.inject
import org.koin.core.scope.Scope

/**
 * Moves the crashes DigitalDriver2 had not sent into the crash table as unsent, then deletes its
 * database so they move once.
 */
internal class DigitalDriver2Migrator : Migrator, ScopedKoinComponent {

    private val context: Context by inject()
    private val crashDao: CrashDao by inject()

    override val scope: Scope
        get() = DriveKitDependencies.scope()

    override fun migrate(type: MigrationType): Int {
        // Checking for the file first returns 0 without opening Room on a device that never had
        // it.
        if (type != MigrationType.DIGITAL_DRIVER_2 || !context.getDatabasePath(DigitalDriver2Database.NAME).exists()) {
            return 0
        }
        val database = DigitalDriver2Database.open(context)
        // Sent events are skipped, and mapNotNull drops any that toStorageEntity cannot convert,
        // so the count can be below the number of unsent rows. The finally block closes the
        // database even when the query throws.
        val crashes = try {
            database.crashEventDao().getAll().filterNot { it.getHasSentAt() }.mapNotNull { it.toStorageEntity() }
        } finally {
            database.close()
        }
        crashDao.insertAll(crashes)
        // The file is deleted only after insertAll returns, so a failed insert leaves it in place
        // for a later attempt.
        context.deleteDatabase(DigitalDriver2Database.NAME)
        Log.i("Migrated ${crashes.size} DigitalDriver2 crashes", tag = LogTag.CRASH)
        return crashes.size
    }
}
