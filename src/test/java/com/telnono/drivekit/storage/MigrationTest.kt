/*
 * Checks that the DigitalDriver2 migrator moves legacy crash records into the crash store and then
 * deletes the legacy database, so a second run migrates nothing. The test writes the legacy rows
 * and closes that database before swapping the dependency set. The @After hook then loads the
 * API-only set back.
 */
package com.telnono.drivekit.storage

import android.util.Base64
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.DigitalDriver2Database
import com.telnono.drivekit.migrator.implementation.digitaldriver2.room.entities.CrashEventEntity
import com.telnono.drivekit.migrator.model.MigrationType
import com.telnono.drivekit.storage.repository.CrashRepository
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// A DigitalDriver2 database on the device, migrated by the migrator the kinetic GPS module gives.
@RunWith(RobolectricTestRunner::class)
class MigrationTest : StorageTestBase() {

    private val context = RuntimeEnvironment.getApplication()

    @After
    fun restoreMigrator() = DriveKitDependencies.loadOnlyAPI()

    /**
     * Builds a legacy crash whose buffer holds 14 bytes per window with values counting up,
     * Base64-encoded without line breaks; 601 windows give 8414 bytes.
     */
    private fun crashEvent(type: String, windows: Int, sentAt: Long? = null) = CrashEventEntity(
        type = type, sentAt = sentAt, timestampSeconds = 1_700_000_000, buffer = Base64.encodeToString(ByteArray(14 * windows) { it.toByte() }, Base64.NO_WRAP),
        ble_uuid = "uuid", major = 10, minor = 255,
    )

    @Test
    fun unsentDigitalDriver2CrashesMoveIntoTheCrashStore() = offMain {
        val legacy = DigitalDriver2Database.open(context)
        // Four rows: an unsent CRASH of 601 windows, a sent MINI_CRASH, an unsent 600-window
        // MINI_CRASH and an unsent ROLLOVER.
        legacy.crashEventDao().insertAll(
            listOf(crashEvent("CRASH", 601), crashEvent("MINI_CRASH", 601, sentAt = 5), crashEvent("MINI_CRASH", 600), crashEvent("ROLLOVER", 601))
        )
        legacy.close()
        DriveKitDependencies.loadOnlyKineticGps()
        val migrator = repository<Migrator>()

        // Only one of the four rows moves: the unsent CRASH.
        assertEquals(1, migrator.migrate(MigrationType.DIGITAL_DRIVER_2))
        val crash = repository<CrashRepository>().getAllCrashes().single()
        assertEquals(CrashType.NORMAL, crash.type)
        // Seconds become milliseconds: 1_700_000_000 times 1000.
        assertEquals(1_700_000_000_000L, crash.timestamp)
        // The stored buffer is the first 14 × 600 = 8400 bytes of the 8414-byte legacy buffer.
        assertArrayEquals(ByteArray(14 * 600) { it.toByte() }, crash.buffer)
        assertFalse(context.getDatabasePath(DigitalDriver2Database.NAME).exists())
        // With the legacy database gone, a second run migrates none.
        assertEquals(0, migrator.migrate(MigrationType.DIGITAL_DRIVER_2))
    }
}
