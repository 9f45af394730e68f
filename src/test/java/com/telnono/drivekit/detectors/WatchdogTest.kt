/*
 * Tests the watchdog manager against stored trips. A trip whose last fix is old is ended as an
 * orphan, and a build tagged test-keys is reported both to the listener and as a network anomaly.
 * watchdog() loads the trip module, provides scoped definitions that include a proxy network
 * service, and subscribes a listener that fills inboxes. tripWithFixAgo inserts a trip with one
 * fix off the main thread. Each test starts the watchdog, reads the inboxes, stops it, and then
 * checks what is stored.
 */
package com.telnono.drivekit.detectors

import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.BluetoothManagerFactory
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.TripDetectorDefinition
import com.telnono.drivekit.di.TripModule
import com.telnono.drivekit.di.WatchdogDefinition
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.model.toTripMode
import com.telnono.drivekit.utils.root.RootPermissionInfo
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.common.now
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class WatchdogTest : DetectorTestBase() {

    override val usesDatabase = true
    private val tripModule = module { TripModule.configure(this) }
    /**
     * Each inbox collects the values one listener callback or the network proxy hands over, for
     * the test to take in order.
     */
    private val ended = Inbox<Pair<Long, ConnectivityState>>()
    private val rootChecks = Inbox<List<RootPermissionInfo>>()
    private val anomalies = Inbox<NetworkAnomaly>()

    // The backend's part: it only records the anomalies reported to it.
    private val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkService::class.java)) { proxy, method, args ->
        when (method.name) {
            "reportAnomaly" -> anomalies.put(args[0] as NetworkAnomaly)
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
        }
        null
    } as NetworkService

    @After
    fun dropTripModule() = DriveKitDependencies.unloadModules(tripModule)

    private fun watchdog(): WatchdogManager {
        // Override is allowed when loading, and dropTripModule unloads the module again after each
        // test.
        DriveKitDependencies.loadModules(tripModule, allowOverride = true)
        provide {
            scoped(definition = TripDetectorDefinition)
            scoped(definition = BluetoothManagerFactory)
            // The proxy is provided as the network service, so any anomaly the watchdog reports
            // lands in the anomalies inbox.
            scoped { network }
            scoped(definition = WatchdogDefinition)
        }
        // The listener is subscribed with direct, so its callbacks put into the inboxes on the
        // thread that raises them.
        return DriveKitDependencies.scope().get<WatchdogManager>().apply {
            subscribe(object : WatchdogListener {
                override fun onOrphanTripEnded(tripId: Long, type: ConnectivityState) = ended.put(tripId to type)
                override fun onRootPermissionsDetected(failedChecks: List<RootPermissionInfo>) = rootChecks.put(failedChecks)
            }, direct)
        }
    }

    // An online trip in progress whose last fix is the given minutes old.
    private fun tripWithFixAgo(minutes: Long, status: TripStatus = TripStatus.TRIP, mode: DriveMode? = null): Long = offMain {
        val scope = DriveKitDependencies.scope()
        // Unless a mode is passed, the trip takes the configured mode converted to a trip mode.
        val configured = scope.get<ConfigurationManager>().getConfiguration().mode.toTripMode()
        // The fix is stamped the given minutes ago, and the trip starts 60 s before it.
        val at = now() - TimeUnit.MINUTES.toMillis(minutes)
        val tripId = scope.get<TripRepository>().insertTrip(Trip(startTime = at - 60_000, mode = mode ?: configured, status = status)).id!!
        scope.get<LocationRepository>().addLocation(Location(48.0, 2.0, 0.0, systemUptime = 0, timestamp = at), tripId, true, true)
        tripId
    }

    @Test
    fun anOrphanTripIsEndedAndRootIsReported() {
        // Build tags containing test-keys are expected to come back as a single failed check named
        // TEST_KEYS.
        ShadowBuild.setTags("release-keys,test-keys")
        val watchdog = watchdog()
        // The fix 30 minutes old makes an orphan. The one 1 minute old must survive untouched.
        val orphan = tripWithFixAgo(30)
        val recent = tripWithFixAgo(1)
        watchdog.startWatchdog()

        assertEquals(orphan to ConnectivityState.ONLINE, ended.take())
        assertEquals("TEST_KEYS", rootChecks.take()?.single()?.check)
        assertEquals(NetworkAnomaly.RootPermission, anomalies.take())
        watchdog.stopWatchdog()
        offMain {
            val trips = DriveKitDependencies.scope().get<TripRepository>()
            val lastFix = DriveKitDependencies.scope().get<LocationRepository>().getLocationsByTrip(orphan).single().timestamp
            // The orphan becomes FINISHED, with endTime equal to the timestamp of its only stored
            // fix.
            assertEquals(TripStatus.FINISHED to lastFix, trips.getTripById(orphan)?.let { it.status to it.endTime })
            assertNotNull(trips.getTripById(recent))
        }
        // After stopping, nothing more has been ended, so the recent trip never was.
        assertEquals(null, ended.take(0))
    }

    @Test
    fun anOrphanInPossibleStopGoesWithItsFixesAndATripOfAnotherModeAtOnce() {
        val watchdog = watchdog()
        val stopped = tripWithFixAgo(30, TripStatus.POSSIBLE_STOP)
        // Picks the first drive mode that differs from the configured one. That trip is ended
        // although its fix is only 1 minute old.
        val otherMode = tripWithFixAgo(1, mode = DriveMode.entries.first { it != DriveKitDependencies.scope().get<ConfigurationManager>().getConfiguration().mode.toTripMode() })
        watchdog.startWatchdog()

        // Compared as a set, so the order in which the two trips end is not checked.
        assertEquals(setOf(stopped, otherMode), setOf(ended.take()?.first, ended.take()?.first))
        watchdog.stopWatchdog()
        // Ending the POSSIBLE_STOP orphan also removes its fixes, leaving none stored.
        assertEquals(0, offMain { DriveKitDependencies.scope().get<LocationRepository>().getLocationsByTrip(stopped).size })
    }
}
