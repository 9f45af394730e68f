/*
 * Tests ConfigurationManagerImpl against Robolectric's shared preferences. Each test starts from
 * empty storage, and a second, fresh instance of the manager shows what the first one saved. A
 * listener subscribed with an inline executor records each local change as its mode transition and
 * each remote change as its sync interval transition. The tests cover round trips through storage,
 * the fact that only a real change is announced, silence while the manager is stopped, the
 * environment staying as first set, defaults when the stored JSON can't be read, and
 * requiresLocation for several configurations.
 */
package com.telnono.drivekit.configuration

import androidx.core.content.edit
import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.configuration.implementation.ConfigurationManagerImpl
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.configuration.model.DataSyncMode
import com.telnono.drivekit.configuration.model.NotificationMessage
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.network.model.Environment
import com.telnono.drivekit.trip.model.TripDetectionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigurationManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Records the change only by the field each test varies, so an event shows which transition
     * was announced.
     */
    private val listener = object : ConfigurationListener {
        override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
            events += "local ${oldConfiguration.mode} -> ${newConfiguration.mode}"
        }

        override fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration, newConfiguration: RemoteConfiguration) {
            events += "remote ${oldConfiguration.syncInterval} -> ${newConfiguration.syncInterval}"
        }
    }

    /**
     * The Android context is set before any manager is created, so managers can reach shared
     * preferences.
     */
    @Before
    fun setUp() = DriveKitDependencies.setAndroidContext(app)

    /**
     * Runnable::run delivers callbacks on the calling thread, so events is already filled when a
     * setter returns.
     */
    private fun runningManager() = ConfigurationManagerImpl().apply { subscribe(listener, Runnable::run); start() }

    @Test
    fun configurationIsSavedRestoredAndChangesAreAnnounced() {
        val manager = runningManager()
        // Changes many fields at once, so comparing after a reload shows each one survives
        // storage.
        val changed = Configuration(
            mode = ConfigurationMode.SENSOR,
            monitoredEvents = listOf(EventType.BRAKING, EventType.SWERVE),
            lowBatteryModeThreshold = 0.2f,
            notificationMessages = listOf(NotificationMessage.Service("On duty")),
            dataSyncMode = DataSyncMode.PRIVACY,
            multiDriverConfiguration = MultiDriverConfiguration(signalTolerance = 4),
        )

        // As the asserted events show, this first set announces nothing; only the change from
        // ASSISTED to SENSOR is heard.
        manager.setConfiguration(Configuration(mode = ConfigurationMode.ASSISTED))
        manager.setConfiguration(changed)

        assertEquals(listOf("local ASSISTED -> SENSOR"), events)
        // A new instance has nothing in memory, so this reads back what was stored.
        assertEquals(changed, ConfigurationManagerImpl().getConfiguration())
    }

    @Test
    fun remoteConfigurationIsAppliedOnceSavedAndRestored() {
        val manager = runningManager()
        manager.setConfiguration(Configuration())
        val remote = RemoteConfiguration(
            syncInterval = 60_000,
            smaasDetectionCrashReliability = 0.75,
            crashThresholds = listOf(1u, 65535u),
            fotaCheckAfterPairing = true,
        )

        manager.setRemoteConfiguration(remote)
        // An equal copy triggers no second announcement, so the only event is the sync interval
        // going from 300000 to 60000.
        manager.setRemoteConfiguration(remote.copy())

        assertEquals(listOf("remote 300000 -> 60000"), events)
        assertEquals(remote, ConfigurationManagerImpl().getRemoteConfiguration())
    }

    @Test
    fun changesAreAnnouncedOnlyWhileRunningAndTheFirstEnvironmentStays() {
        val manager = runningManager()
        manager.setConfiguration(Configuration(environment = Environment.DROVEU))
        // While stopped, changes are still stored but not announced.
        manager.stop()
        manager.setConfiguration(Configuration(mode = ConfigurationMode.ASSISTED, environment = Environment.NGP))
        assertEquals(emptyList<String>(), events)
        // NGP was set later, yet the first environment, DROVEU, is kept.
        assertEquals(Environment.DROVEU, manager.getConfiguration().environment)

        manager.start()
        manager.setConfiguration(Configuration(mode = ConfigurationMode.MULTIDRIVER))
        // The old mode, ASSISTED, shows that the set made while stopped was kept.
        assertEquals(listOf("local ASSISTED -> MULTIDRIVER"), events)
    }

    @Test
    fun anUnreadableStoredConfigurationGivesTheDefaults() {
        // commit = true writes to storage before the manager reads it; a null mode makes the
        // stored JSON unusable as a Configuration.
        app.getSharedPreferences("com.telnono.drivekit", 0).edit(commit = true) {
            putString(Configuration.CONFIGURATION_STORAGE_KEY, "{\"mode\":null}")
        }

        assertEquals(Configuration(), ConfigurationManagerImpl().getConfiguration())
    }

    @Test
    fun onlyAutomaticDetectionWithoutATagRequiresLocation() {
        // The manager is never started; requiresLocation reads the stored SENSOR configuration
        // through the provider, unless another configuration is passed in.
        val manager = ConfigurationManagerImpl()
        val provider = object : ConfigurationProvider {
            override val configurationManager = manager
        }
        manager.setConfiguration(Configuration(mode = ConfigurationMode.SENSOR))

        assertTrue(ConfigurationChanges.requiresLocation(provider))
        assertFalse(ConfigurationChanges.requiresLocation(provider, Configuration(mode = ConfigurationMode.ASSISTED)))
        assertFalse(ConfigurationChanges.requiresLocation(provider, Configuration(tripDetectionMode = TripDetectionMode.MANUAL)))
    }
}
