/*
 * Drives the DriveKit entry point end to end under Robolectric. Initialisation picks modules from
 * the configuration, and start and stop switch trip detection, location and network sync on and
 * off. Stored trips can also be read back. Start and stop finish on SDK threads, so tests poll
 * with waitUntil before asserting, and database access runs on a separate thread that the test
 * joins. The @After hook resets DriveKit after every test so the next one can initialise it again.
 */
package com.telnono.drivekit.shared

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.telnono.drivekit.DriveKitTestScope
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.DeviceSide
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import org.robolectric.shadows.ShadowLog
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerState
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.network.implementation.droveu.DroveuNetworkService
import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.implementation.digitaldriver2.DigitalDriver2Migrator
import com.telnono.drivekit.shared.configuration.DKConfiguration
import com.telnono.drivekit.shared.configuration.DKMultiDriverConfiguration
import com.telnono.drivekit.shared.configuration.DKNotificationMessage
import com.telnono.drivekit.shared.model.DKConfigurationMode
import com.telnono.drivekit.shared.model.DKCrashType
import com.telnono.drivekit.shared.model.DKDataSyncMode
import com.telnono.drivekit.shared.model.DKEnvironment
import com.telnono.drivekit.shared.model.DKEventType
import com.telnono.drivekit.shared.model.DKException
import com.telnono.drivekit.shared.model.DKMigrationType
import com.telnono.drivekit.shared.model.DKTrip
import com.telnono.drivekit.shared.model.DKTripDetectionMode
import com.telnono.drivekit.shared.model.DKTripLocation
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.LocationEntity
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.trip.tripdetector.TripDetector
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DriveKitTest {

    /**
     * A sensor-mode NGP configuration with automatic detection, no migration and complete data
     * sync; tests change single fields of it with copy.
     */
    private val configuration = DKConfiguration(
        DKConfigurationMode.SENSOR, DKEnvironment.NGP, DKMigrationType.NONE, DKTripDetectionMode.AUTOMATIC,
        listOf(DKEventType.BRAKING), listOf(DKCrashType.NORMAL), listOf(), 0.15f, alwaysOn = false,
        syncWifiOnly = false, useLocationCorrection = false, notificationIcon = 0,
        notificationMessages = listOf(DKNotificationMessage.Service("Running")), dataSyncMode = DKDataSyncMode.COMPLETE,
        multiDriverConfiguration = DKMultiDriverConfiguration(10_000, 30_000, 10, 600_000),
    )

    /**
     * Grants fine and background location permission and the GPS feature so location can start. It
     * then initialises and starts DriveKit, returning once the trip detector runs and sync is
     * RUNNING, or after waitUntil's five seconds.
     */
    private fun started(configuration: DKConfiguration = this.configuration): DriveKit {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        return DriveKitTestScope.initializeDriveKit(configuration).also {
            it.start()
            waitUntil { get<TripDetector>().isRunning() && get<NetworkService>().state == NetworkState.RUNNING }
        }
    }

    /**
     * Resolves from the dependency scope on every call instead of caching the instance.
     */
    private inline fun <reified T : Any> get(): T = DriveKitDependencies.scope().get()

    /** Start and stop run on the SDK's threads. */
    private fun waitUntil(condition: () -> Boolean) {
        // Polls every 20 ms for at most 5 s and returns without failing on timeout, so the
        // caller's own assertions report the failure.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @After
    fun reset() = DriveKitTestScope.resetDriveKit()

    @Test
    fun initialisedDriveKitStartsDetectionSensorsAndSync() {
        started()
        assertTrue(get<TripDetector>().isRunning())
        assertEquals(LocationManagerState.RUNNING, get<LocationManager2>().getState())
        assertEquals(NetworkState.RUNNING, get<NetworkService>().state)
    }

    @Test
    fun stopStopsDetectionSensorsAndSync() {
        started().stop()
        // Waits for both effects of stop before asserting, since stop also completes on SDK
        // threads.
        waitUntil { get<NetworkService>().state == NetworkState.STOPPED && !get<TripDetector>().isRunning() }
        assertFalse(get<TripDetector>().isRunning())
        // Stopping returns the location manager to IDLE.
        assertEquals(LocationManagerState.IDLE, get<LocationManager2>().getState())
        assertEquals(NetworkState.STOPPED, get<NetworkService>().state)
    }

    @Test
    fun manualSensorModeRecordsOfflineTripsFromTheActivityReceivers() {
        // Manual detection, so the trips here come from the activity updates fed below.
        started(configuration.copy(tripDetectionMode = DKTripDetectionMode.MANUAL))
        // Counts NETWORK log lines announcing a sync after an offline trip, which the test expects
        // once per finished trip.
        val offlineSyncs = { ShadowLog.getLogsForTag("NETWORK").count { it.msg == "Synchronizing: OFFLINE_TRIP_FINISHED" } }
        // As the OS delivers them: each activity to its receiver on the main thread.
        for ((n, end) in listOf(DetectedActivity.WALKING, DetectedActivity.STILL).withIndex()) {
            // Two IN_VEHICLE updates, then an ending activity, make one trip per round: the first
            // round ends on WALKING, the second on STILL.
            for (type in listOf(DetectedActivity.IN_VEHICLE, DetectedActivity.IN_VEHICLE, end)) {
                DeviceSide.activity(RuntimeEnvironment.getApplication(), type)
                // Idling the main looper runs the receiver work queued by each update before the
                // next update is sent.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Waits for this round's sync (one after round 0, two after round 1) and for sync to
            // be RUNNING again before the next trip is fed.
            waitUntil { offlineSyncs() == n + 1 && get<NetworkService>().state == NetworkState.RUNNING }
        }
        var trips = listOf<Trip>()
        // The repository is read on a separate thread, which is joined before the asserts.
        thread { trips = get<TripRepository>().getTripsByType(ConnectivityState.OFFLINE) }.join()
        assertEquals(listOf(TripStatus.FINISHED, TripStatus.FINISHED), trips.map { it.status })
        // Exactly two offline syncs, with none beyond the two trips.
        assertEquals(2, offlineSyncs())
    }

    @Test
    fun environmentAndMigrationTypePickTheirModules() {
        // Only initialised, not started: the environment and migration type alone decide which
        // implementations the scope binds.
        DriveKitTestScope.initializeDriveKit(
            configuration.copy(environment = DKEnvironment.DROVEU, migrationType = DKMigrationType.DIGITAL_DRIVER_2)
        )
        assertTrue(get<NetworkService>() is DroveuNetworkService)
        assertTrue(get<Migrator>() is DigitalDriver2Migrator)
    }

    @Test
    fun fetchLocationsReturnsTheStoredTripsValidLocations() {
        // Before initialisation, the suspending fetchLocations fails with DKException.
        assertTrue(runCatching { runBlocking { DriveKit.fetchLocations(DKTrip("1")) } }.exceptionOrNull() is DKException)

        DriveKitTestScope.initializeDriveKit(configuration)
        var tripId = 0L
        thread {
            // remoteId 1_000_42 is 100042, the id the DKTrip below looks up.
            tripId = get<TripDao>().insertTrip(TripEntity(remoteId = 1_000_42, startTime = 1_000))
            // Three locations at latitudes 45, 46 and 47, with the middle one invalid.
            get<LocationDao>().insertAll(listOf(true, false, true).mapIndexed { i, valid ->
                LocationEntity(tripId = tripId, latitude = 45.0 + i, longitude = 9.0, altitude = 0.0, timestamp = 2_000L + i, valid = valid)
            })
        }.join()

        // The answer comes on the main thread.
        var result: Result<List<DKTripLocation>>? = null
        DriveKit.fetchLocations(DKTrip("100042")) { result = it }
        val deadline = System.currentTimeMillis() + 5_000
        // Idles the main looper until the callback has run, for up to five seconds.
        while (result == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        // Only the valid locations come back, latitudes 45 and 47, in stored order.
        assertEquals(listOf(45.0, 47.0), result!!.getOrThrow().map { it.latitude })
    }
}
