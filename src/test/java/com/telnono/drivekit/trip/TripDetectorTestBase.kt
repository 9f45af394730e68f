package com.telnono.drivekit.trip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.androidauto.implementation.AndroidAutoImpl
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.implementation.BatteryMonitorImpl
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.implementation.ConfigurationManagerImpl
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.GeofencingDefinition
import com.telnono.drivekit.di.LocationProviderDefinition
import com.telnono.drivekit.di.MotionSensorDefinition
import com.telnono.drivekit.di.OfflineTripDetectorImplDefinition
import com.telnono.drivekit.di.TripDetectorDefinition
import com.telnono.drivekit.di.TripOriginEstimatorDefinition
import com.telnono.drivekit.di.WatchdogDefinition
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.distractions.manager.DistractionManagerImpl
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.drivingdetector.DrivingDetectorImpl
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.implementation.SmaasEventDetector
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionLegacyImpl
import com.telnono.drivekit.motion.activity.implementation.GmsActivityTransitionReceiver
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.drivekit.trip.tripofflinedetector.OfflineTripDetectorHelper
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.launchAndWait
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.scope.Scope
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
    val events = mutableListOf<String>()
    var lastTrip: Trip? = null
    lateinit var scope: Scope
    val detector: TripDetector get() = scope.get()

    private inline fun <reified T : Any> empty(): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, method, _ -> if (method.returnType == java.lang.Boolean.TYPE) false else null } as T

    @Before
    fun setUp() {
        scope = DriveKitTestScope.load {
            scoped { SerialExecutor() }
            scoped { TripConfig() }
            scoped<ConfigurationManager> { ConfigurationManagerImpl() }
            scoped<LocationManager2> { LocationProviderDefinition(this, it) as LocationManager2 }
            scoped<MotionActivityProvider> { ActivityRecognitionLegacyImpl() }
            scoped<GeofencingManager> { GeofencingDefinition(this, it) }
            scoped<MotionSensor> { MotionSensorDefinition(this, it) }
            scoped<EventDetector> { SmaasEventDetector() }
            scoped<BatteryMonitor> { BatteryMonitorImpl() }
            scoped<AndroidAutoService> { AndroidAutoImpl() }
            scoped<DistractionManager> { DistractionManagerImpl() }
            scoped<DrivingDetector> { DrivingDetectorImpl() }
            scoped { BluetoothConnectionManager() }
            scoped<NetworkService> { empty() }
            scoped<MultiDriverManager> { empty() }
            scoped { OfflineTripDetectorHelper() }
            scoped<TripOfflineDetector> { OfflineTripDetectorImplDefinition(this, it) }
            scoped<TripOriginEstimator> { TripOriginEstimatorDefinition(this, it) }
            scoped<WatchdogManager> { WatchdogDefinition(this, it) }
            scoped<TripDetector> { TripDetectorDefinition(this, it) }
        }
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        )
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    }

    @After
    fun tearDown() {
        offMain { detector.stop() }
        settle()
        offMain { scope.get<DriveKitRoomDatabase>().close() }
        DriveKitDependencies.closeScope()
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
        ShadowLooper.getAllLoopers().forEach { runCatching { shadowOf(it).idle() } }
        offMain { scope.get<SerialExecutor>().launchAndWait(10, TimeUnit.SECONDS) {} }
    }

    /** A GPS fix at [time], moving north at [speed] m/s from [latitude]. */
    fun fix(time: Long, speed: Float, latitude: Double = 45.0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            android.location.Location(GPS_PROVIDER).apply {
                this.latitude = latitude; longitude = 7.0; altitude = 200.0; accuracy = 5f
                this.speed = speed; bearing = 0f; this.time = time
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        settle()
    }

    /** [count] fixes half a second apart, ending now, moving at [speed] m/s; the latitude reached. */
    fun drive(count: Int, speed: Float, latitude: Double = 45.0): Double {
        val from = now() - count * 500L
        (0 until count).forEach { fix(from + it * 500L, speed, latitude + it * speed / 2 / 111_000.0) }
        return latitude + (count - 1) * speed / 2 / 111_000.0
    }

    /** What Play Services sends when the user enters [type]. */
    fun activity(type: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val result = Intent()
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(listOf(ActivityTransitionEvent(type, 0, SystemClock.elapsedRealtimeNanos()))), result,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"
        )
        GmsActivityTransitionReceiver.createPendingIntent(context).send(context, 0, result)
        settle()
    }

    val trips get() = offMain { scope.get<TripRepository>().getTrips() }
    fun locations(trip: Trip) = offMain { scope.get<LocationRepository>().getLocationsByTrip(trip.id!!) }
    fun transitions(trip: Trip) = offMain {
        scope.get<TransitionRepository>().getTransitions(trip.id!!).map { "${it.destination} ${it.event}" }
    }

    fun now() = com.telnono.octokit.common.now()
}
