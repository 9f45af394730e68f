/*
 * Each test gets a fresh scope from `DriveKitTestScope` with the network stubbed, and the
 * project's modules are loaded over it. Location and activity permissions are granted and GPS is
 * enabled. `startDetector` subscribes a listener that turns each state change, start and stop into
 * a string in `events`, and then starts the detector. Every helper that sends a fix or an activity
 * finishes with `settle`, so tests read state only once the loopers and the detector's executor
 * are idle. `tearDown` stops the detector, settles, closes the database, and then closes the scope
 * and unloads the modules.
 */
package com.telnono.drivekit.trip

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.DeviceSide
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.BluetoothModule
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.DriveKitModuleDefinition
import com.telnono.drivekit.di.TripModule
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionLegacyImpl
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.extensions.launchAndWait
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The trip detector in DriveKit's scope, joined to the real location manager, activity recognition
 * and storage; the device plays its part through Robolectric's location shadow and the pending
 * intent Play Services would send. Network and multidriver, unused in SENSOR mode, are empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TripDetectorTestBase {

    val context = RuntimeEnvironment.getApplication()
    /**
     * Filled in callback order by the listener that `startDetector` subscribes.
     */
    val events = mutableListOf<String>()
    /**
     * Set on "not started" and on "stopped", so tests can reach trips that `getTrips` does not
     * list.
     */
    var lastTrip: Trip? = null
    lateinit var scope: Scope
    /**
     * Looked up in the scope on each access, so it always refers to the current test's scope.
     */
    val detector: TripDetector get() = scope.get()

    /**
     * Every method of the proxy returns null, except that a primitive boolean return gets false,
     * since returning null there would throw NullPointerException on unboxing.
     */
    private inline fun <reified T : Any> empty(): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, method, _ -> if (method.returnType == java.lang.Boolean.TYPE) false else null } as T

    // The project's own definitions; the backend, which can't be had here, is left empty, and
    // activity recognition is Play Services' (Robolectric's device has no Play Services otherwise).
    private val modules = listOf(
        module { DriveKitModuleDefinition(this) }, module { TripModule.configure(this) },
        module { BluetoothModule.configure(this) },
        module { scope<DriveKit> { scoped<MotionActivityProvider> { ActivityRecognitionLegacyImpl() } } },
    )

    @Before
    fun setUp() {
        scope = DriveKitTestScope.load { scoped<NetworkService> { empty() } }
        // `allowOverride` lets a definition in these modules replace one of the same type that is
        // already loaded.
        DriveKitDependencies.loadModules(modules, allowOverride = true)
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        )
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(GPS_PROVIDER, true)
        // The main looper is advanced one minute before any test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    }

    @After
    fun tearDown() {
        // The detector stops first, and `settle` drains its work before the database it writes to
        // is closed.
        offMain { detector.stop() }
        settle()
        offMain { scope.get<DriveKitRoomDatabase>().close() }
        DriveKitDependencies.closeScope()
        DriveKitDependencies.unloadModules(modules)
    }

    fun startDetector(configure: (ConfigurationManager) -> Unit = {}) {
        configure(scope.get())
        detector.subscribe(object : TripDetectorListener {
            override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) { events += "$state $event" }
            override fun onTripStarted(trip: Trip) { events += "started" }
            override fun onTripNotStarted(trip: Trip) { events += "not started"; lastTrip = trip }
            override fun onTripStopped(trip: Trip) { events += "stopped"; lastTrip = trip }
            override fun onTripLocationUpdated(location: Location, trip: Trip?) = Unit
            override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) = Unit
            override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) = Unit
            override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) = Unit
        }, Runnable::run)
        offMain { detector.start() }
        settle()
    }

    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /** Lets the loopers (the location manager's too) and the detector's serial executor run until quiet. */
    fun settle() = repeat(3) {
        // A looper that throws on idle is skipped so the others still run.
        ShadowLooper.getAllLoopers().forEach { runCatching { shadowOf(it).idle() } }
        // Three rounds are made because work in a looper can queue work on the executor, and the
        // executor can post back to a looper.
        offMain { detector.executor.launchAndWait(10, TimeUnit.SECONDS) {} }
    }

    /** A GPS fix at [time], moving north at [speed] m/s from [latitude]. */
    fun fix(time: Long, speed: Float, latitude: Double = 45.0) {
        // Each fix comes after the main looper has advanced one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        DeviceSide.fix(context, time, latitude, 7.0, speed)
        settle()
    }

    /** [count] fixes half a second apart, ending now, moving at [speed] m/s; the latitude reached. */
    fun drive(count: Int, speed: Float, latitude: Double = 45.0): Double {
        // With count 12, the first fix is at now − 6_000 and the last at now − 500. Each step adds
        // speed / 2 metres, as 1 / 111_000 degrees of latitude is about one metre.
        val from = now() - count * 500L
        (0 until count).forEach { fix(from + it * 500L, speed, latitude + it * speed / 2 / 111_000.0) }
        return latitude + (count - 1) * speed / 2 / 111_000.0
    }

    /** What Play Services sends when the user enters [type]. */
    fun activity(type: Int) {
        // Like `fix`, this advances the main looper one second before sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        DeviceSide.activity(context, type)
        settle()
    }

    /**
     * Reads storage again on every access.
     */
    val trips get() = offMain { scope.get<TripRepository>().getTrips() }
    fun locations(trip: Trip) = offMain { scope.get<LocationRepository>().getLocationsByTrip(trip.id!!) }
    fun transitions(trip: Trip) = offMain {
        scope.get<TransitionRepository>().getTransitions(trip.id!!).map { "${it.destination} ${it.event}" }
    }

    fun now() = com.telnono.octokit.common.now()
}
