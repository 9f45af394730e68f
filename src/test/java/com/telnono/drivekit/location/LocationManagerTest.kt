/*
 * Checks the location manager built by LocationProviderDefinition. setUp loads a scope with an
 * executor, trip config and configuration manager, grants location permissions and the GPS
 * feature, builds the manager and records each listener callback as a short string in a queue. The
 * first test drives the legacy manager through the shadow GPS provider; the second calls
 * processLocation directly to check filter order and discard counting. nextEvents takes strings
 * from the queue in order, so each expected list also fixes the order of callbacks.
 */
package com.telnono.drivekit.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.implementation.ConfigurationManagerImpl
import com.telnono.drivekit.di.LocationProviderDefinition
import com.telnono.drivekit.location.common.AbstractLocationManager
import com.telnono.drivekit.location.implementation.LegacyLocationManager
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.emptyParametersHolder
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds "kept <timestamp>", "<reason> <count>", an error's class name or a frequency name, one
     * per callback.
     */
    private val events = LinkedBlockingQueue<String>()
    private lateinit var manager: LocationManager2

    @Before
    fun setUp() {
        val scope = DriveKitTestScope.load {
            scoped { SerialExecutor() }
            scoped { TripConfig() }
            scoped<ConfigurationManager> { ConfigurationManagerImpl() }
        }
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        manager = LocationProviderDefinition(scope, emptyParametersHolder()) as LocationManager2
        manager.subscribe(object : LocationManagerListener {
            override fun onLocationManagerLocationUpdated(location: Location) { events.add("kept ${location.timestamp}") }
            override fun onLocationManagerLocationDiscarded(location: Location, reason: LocationDiscardReason, count: Int) {
                events.add("$reason $count")
            }
            override fun onLocationManagerError(error: LocationError) { events.add(error.javaClass.simpleName) }
            override fun onLocationManagerFrequencyChanged(frequency: LocationFrequency) { events.add("$frequency") }
        }, Executor { it.run() })
    }

    /**
     * Each poll waits up to 5 s; an event that never comes shows up as null in the list instead of
     * blocking.
     */
    private fun nextEvents(count: Int) = List(count) { events.poll(5, TimeUnit.SECONDS) }

    @Test
    fun `GPS fixes are kept or discarded with a reason and reach the listeners`() {
        assertTrue(manager is LegacyLocationManager)
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        // GPS is off before start, so the manager starts without updates.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        manager.start()
        // Services coming back while DISABLED bring updates back at the slow rate.
        gps.setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Asking for FAST adds the "FAST" entry after "SLOW".
        manager.applyFrequency(LocationFrequency.FAST)

        // Fix times run from 5 s ago to 2 s ago, so none is old enough to be discarded by age.
        val start = now() - 5_000
        // One fix a second, as asked for at the fast rate.
        fun fix(offset: Long, block: android.location.Location.() -> Unit = {}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            gps.simulateLocation(android.location.Location(GPS_PROVIDER).apply {
                latitude = 48.85; longitude = 2.35; altitude = 35.0; accuracy = 8f; speed = 12f
                time = start + offset
                // The current uptime is stamped on each fix.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                block()
            })
        }
        fix(0)
        // 350 m accuracy gives LOW_ACCURACY with count 1.
        fix(1_000) { accuracy = 350f }
        fix(2_000) { removeSpeed() }
        // The count is per reason: this second low-accuracy discard reads 2 although a speed
        // discard came between.
        fix(3_000) { accuracy = 500f }
        assertEquals(
            listOf("SLOW", "FAST", "kept $start", "LOW_ACCURACY 1", "NO_SPEED_NO_BEARING 1", "LOW_ACCURACY 2"),
            nextEvents(6)
        )
        assertEquals(start, manager.lastLocation?.timestamp)
        // Without a reason, all three discards since the kept fix are counted.
        assertEquals(3, manager.numberOfConsecutiveDiscardedLocations())

        // Services turned off stop the updates with an error.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Turning GPS off reports the ServicesDisabled error, then the DISABLED frequency.
        assertEquals(listOf("ServicesDisabled", "DISABLED"), nextEvents(2))
        manager.stop()
        assertEquals(LocationManagerState.IDLE, manager.state)
    }

    @Test
    fun `filters run in order, count discards per reason, and an accepted fix clears the counts`() {
        val filter = manager as AbstractLocationManager
        val base = now()
        // Positional fields; vertical accuracy defaults to −1, and the timestamp is base minus age
        // in ms.
        fun loc(age: Long, accuracy: Float = 5f, speed: Float = 10f, altitude: Double = 100.0, verticalAccuracy: Float = -1f) =
            Location(48.85, 2.35, altitude, accuracy, verticalAccuracy, -1f, -1f, speed, -1f, 0L, base - age)

        // The expected list has no entry for this fix; its first entry comes from the next one.
        filter.processLocation(loc(0))
        filter.frequency = LocationFrequency.FAST
        // At FAST, a fix 11 s old is too old.
        filter.processLocation(loc(11_000))
        // 7,000 m altitude with a 10 m vertical accuracy is discarded as too high.
        filter.processLocation(loc(9_000, altitude = 7_000.0, verticalAccuracy = 10f))
        // The same altitude with vertical accuracy −1 is kept.
        filter.processLocation(loc(8_000, altitude = 7_000.0))
        // Only 150 ms after the kept fix at 8,000; the expected list has no entry for it.
        filter.processLocation(loc(7_850))
        filter.processLocation(loc(7_000, accuracy = 201f))
        filter.processLocation(loc(6_000, speed = 100f))
        filter.processLocation(loc(5_000, accuracy = 500f))
        // Two low-accuracy discards count as 2 although TOO_FAST came between them.
        assertEquals(2, filter.numberOfConsecutiveDiscardedLocations(LocationDiscardReason.LOW_ACCURACY))
        filter.frequency = LocationFrequency.SLOW
        // At SLOW a 30 s old fix is kept, while 11 s was too old at FAST.
        filter.processLocation(loc(30_000))
        assertEquals(
            listOf(
                "TOO_OLD 1", "TOO_HIGH 1", "kept ${base - 8_000}", "LOW_ACCURACY 1", "TOO_FAST 1", "LOW_ACCURACY 2",
                "kept ${base - 30_000}"
            ),
            nextEvents(7)
        )
        // The accepted fix resets every discard count to 0.
        assertEquals(0, filter.numberOfConsecutiveDiscardedLocations())
        // No callbacks beyond the seven expected ones.
        assertTrue(events.isEmpty())
    }
}
