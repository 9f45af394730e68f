/*
 * Tests BelmetorSDKManager's jobs on DriveKit. setUp grants location permissions and GPS and runs
 * setup. tearDown stops tracking, waits for the detector to stop and resets DriveKit, so each test
 * begins on a fresh SDK. DriveKit acts on its own threads, so assertions poll through waitUntil
 * instead of checking once. Trip events are played by calling the trip detector's listeners
 * directly, and their effects are read from the shadow NotificationManager.
 */
package com.example.belmetor_sdk_dependency

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.belmetor.jooyrcarsdk.modules.BelmetorSDK
import com.belmetor.jooyrcarsdk.modules.interfaces.BelmetorSDKHandler
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.NotificationMessage
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.network.implementation.ngp.model.NgpConfiguration
import com.telnono.drivekit.network.model.NetworkConfigurationState
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.now
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// The app's SDK jobs through BelmetorSDKManager as the Dart side calls it, on DriveKit with the
// NGP backend answered by its offline mock.
@RunWith(RobolectricTestRunner::class)
class BelmetorSDKManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = BelmetorSDKManager.shared()

    /**
     * Fetches a DriveKit component by its type from the dependency scope.
     */
    private inline fun <reified T : Any> get(): T = DriveKitDependencies.scope().get()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        DriveKitTestScope.hosted { manager.setup(app, "ic_notification") }
    }

    @After
    fun tearDown() {
        manager.stopTracking()
        // Stopping is asynchronous, so the reset waits until the detector reports it has stopped.
        waitUntil { !get<TripDetector>().isRunning() }
        DriveKitTestScope.resetDriveKit()
    }

    // DriveKit starts, stops and calls its listeners on its own threads.
    private fun waitUntil(millis: Long = 5_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        // Polls every 20 ms; the final check is returned, so a condition met right at the deadline
        // still counts.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return condition()
    }

    private fun notifications(count: Int): List<Notification> {
        val shadow = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Returns whatever was posted even if fewer than count arrived in time, leaving the
        // caller's assertion to catch it.
        waitUntil { shadow.allNotifications.size >= count }
        return shadow.allNotifications
    }

    @Test
    fun setupMakesDriveKitWithTheAppsIconAndName() {
        val configuration = get<ConfigurationManager>().getConfiguration()

        assertEquals(R.drawable.ic_notification, configuration.notificationIcon)
        // All three notification messages carry the app's name.
        assertEquals(listOf("wings2", "wings2", "wings2"), configuration.notificationMessages.map { it.message })
        assertTrue(configuration.notificationMessages.first() is NotificationMessage.TripNotRecording)
    }

    @Test
    fun registerWithVoucherAndCodeStartsTracking() {
        // start returns a pair: whether registration succeeded, and the error if it didn't.
        val (registered, error) = runBlocking { manager.start(app, "voucher-1", "ABC123") }

        // The error's stack trace becomes the assertion message, so a failed registration shows
        // why.
        assertTrue(error?.stackTraceToString(), registered)
        var state: NetworkConfigurationState? = null
        // Loaded on another thread and joined, so the state is read only after the load has
        // finished.
        thread { state = NgpConfiguration.load().state }.join()
        assertEquals(NetworkConfigurationState.AUTHORIZED, state)
        assertTrue(waitUntil { get<TripDetector>().isRunning() && get<NetworkService>().state == NetworkState.RUNNING })
    }

    @Test
    fun registrationRefusedLeavesTrackingOff() {
        // An empty registration code is refused, with the configuration's missing-code message as
        // the error's cause.
        val (registered, error) = runBlocking { manager.start(app, "voucher-1", "") }

        assertFalse(registered)
        assertEquals("Missing 'registrationCode' in configuration", error?.cause?.message)
        // Waits a full second to show that detection doesn't start late either.
        assertFalse(waitUntil(1_000) { get<TripDetector>().isRunning() })
    }

    @Test
    fun stopTrackingStopsDetectionAndSync() {
        runBlocking { manager.start(app, "voucher-1", "ABC123") }
        assertTrue(waitUntil { get<TripDetector>().isRunning() })
        manager.stopTracking()

        assertTrue(waitUntil { !get<TripDetector>().isRunning() && get<NetworkService>().state == NetworkState.STOPPED })
    }

    @Test
    fun sdkVersionIsDriveKits() {
        assertEquals(DeviceCapabilities.getSdkVersionName(), manager.sdkVersion())
    }

    @Test
    fun tripStartAndStopArePostedAsNotifications() {
        val trip = Trip(id = 7L, startTime = now(), mode = DriveMode.SENSOR, status = TripStatus.TRIP)
        // Calling the detector's listeners directly plays a trip start without any sensor data.
        get<TripDetector>().listeners.forEachListener { it.onTripStarted(trip) }
        assertEquals(listOf("Inicio de viaje"), notifications(1).map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        get<TripDetector>().listeners.forEachListener { it.onTripStopped(trip) }

        val posted = notifications(2)
        // Compared as a set, so the order in which the notifications are listed doesn't matter.
        assertEquals(setOf("Inicio de viaje", "Fin de viaje"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet())
        // Both notifications use the updates channel, and the first carries the app's icon.
        assertEquals(listOf("updates", "updates"), posted.map { it.channelId })
        assertEquals(R.drawable.ic_notification, posted[0].smallIcon.resId)
    }

    @Test
    fun aHandlerNamedAfterSetupHearsTheTripStart() {
        val started = CountDownLatch(1)
        // Delegating to manager keeps its other handler methods and overrides only onTripStarted,
        // which releases the latch.
        BelmetorSDK.JDriveKit.initialize(app, object : BelmetorSDKHandler by manager {
            override fun onTripStarted() = started.countDown()
        })
        val trip = Trip(id = 8L, startTime = now(), mode = DriveMode.SENSOR, status = TripStatus.TRIP)
        get<TripDetector>().listeners.forEachListener { it.onTripStarted(trip) }

        // The handler is called on another thread, hence the latch with a five-second timeout.
        assertTrue(started.await(5, TimeUnit.SECONDS))
    }
}
