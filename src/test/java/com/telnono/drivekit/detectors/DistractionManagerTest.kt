/*
 * Runs DistractionManagerImpl through a staged drive and checks what it reports and stores. Each
 * test calls drive(), which puts the manager, a trip detector and the stub driving detector into
 * the dependency scope, limits the monitored types, inserts an ongoing trip and fires a driving
 * start by hand. The tests then send device signals such as screen broadcasts, the audio mode or
 * sensor events, and collect begin and end callbacks in two inboxes. After a driving stop they
 * poll until the manager is IDLE and read the trip's distractions back from the repository.
 */
package com.telnono.drivekit.detectors

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.devicestate.DeviceStateChecker
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.TripDetectorDefinition
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.distractions.manager.DistractionManagerImpl
import com.telnono.drivekit.distractions.manager.DistractionManagerListener
import com.telnono.drivekit.distractions.manager.DistractionState
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.drivingdetector.DrivingDetectorListener
import com.telnono.drivekit.drivingdetector.model.Driving
import com.telnono.drivekit.drivingdetector.model.DrivingDetectorState
import com.telnono.drivekit.drivingdetector.model.DrivingStartReason
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.octokit.common.now
import com.telnono.octokit.observers.SubscriptionsBag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DistractionManagerTest : DetectorTestBase() {

    /**
     * Set because every test inserts a trip and reads stored distractions back through
     * repositories.
     */
    override val usesDatabase = true
    private val context = RuntimeEnvironment.getApplication()

    // The driving detector's part: it only tells its listeners when driving starts and stops.
    class Drivings : DrivingDetector {
        // The tests use this bag to fire onDistractionStarted and onDistractionStopped by hand, so
        // the manager learns of a drive only when a test says so.
        override val listeners = SubscriptionsBag<DrivingDetectorListener>()
        // The state is fixed to the first enum entry and isDriving always answers true; start and
        // stop do nothing.
        override val state = DrivingDetectorState.entries.first()
        override fun isDriving() = true
        override fun start() {}
        override fun stop() {}
    }

    /**
     * The same instance is put into the scope in drive(), so calls on its listeners reach the
     * manager that subscribed there.
     */
    private val drivings = Drivings()
    /**
     * Only the type of each begun distraction is kept, while ended keeps the whole Distraction so
     * tests can read its type or duration.
     */
    private val begun = Inbox<DistractionType>()
    private val ended = Inbox<Distraction>()

    /**
     * Idling the main looper after the broadcast runs the receivers before this returns, so the
     * next assertion sees their effect.
     */
    private fun send(action: String) {
        context.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // An ongoing trip and a driving start with the given distractions monitored; returns the trip id.
    private fun drive(types: List<DistractionType>): Long {
        provide {
            scoped { TripDetectorDefinition(this, it).apply { stateMachine.transitionTo(TripState.POSSIBLE_START, TripEvent.MANUAL) } }
            scoped<DrivingDetector> { drivings }
            scoped { DeviceStateChecker() }
            scoped<DistractionManager> { DistractionManagerImpl() }
        }
        val scope = DriveKitDependencies.scope()
        scope.get<ConfigurationManager>().apply {
            // copy() keeps every other configuration field and replaces only the monitored types;
            // an empty list monitors nothing.
            setConfiguration(getConfiguration().copy(monitoredDistractions = types))
        }
        // The keyguard shadow reports a secure device, so the checker's isKeyguardSecure reads
        // true during the drive.
        shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        // The trip is inserted off the main thread; the !! expects insertTrip to return the trip
        // with its generated id.
        val tripId = offMain {
            scope.get<TripRepository>().insertTrip(Trip(startTime = now(), mode = DriveMode.SENSOR, status = TripStatus.TRIP)).id!!
        }
        // The listener is subscribed with direct before the driving start below, so begins raised
        // by that start are caught.
        scope.get<DistractionManager>().subscribe(object : DistractionManagerListener {
            override fun onDistractionManagerBegin(distraction: Distraction) = begun.put(distraction.type)
            override fun onDistractionManagerEnd(distraction: Distraction) = ended.put(distraction)
        }, direct)
        drivings.listeners.forEachListener { it.onDistractionStarted(Driving(now(), DrivingStartReason.HIGHSPEED)) }
        return tripId
    }

    /**
     * Reads every stored distraction of the trip off the main thread, open ones included.
     */
    private fun stored(tripId: Long) = offMain { DriveKitDependencies.scope().get<DistractionRepository>().findDistractionsForTrip(tripId) }

    @Test
    fun awakeUnlockAndCallAreRecordedDuringADrive() {
        // HANDLING is left out, so no motion sensors are needed here.
        val tripId = drive(DistractionType.all() - DistractionType.HANDLING)
        val scope = DriveKitDependencies.scope()
        // The two begins are compared as a set because their order is not fixed.
        assertEquals(setOf(DistractionType.AWAKE, DistractionType.UNLOCK), setOf(begun.take(), begun.take()))
        send(Intent.ACTION_SCREEN_OFF)
        assertEquals(setOf(DistractionType.AWAKE, DistractionType.UNLOCK), setOf(ended.take()?.type, ended.take()?.type))
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        assertTrue(begun.take()!!.name.startsWith("CALL_"))
        // Stopping closes what is still open in storage; the manager hears no more of the detectors.
        drivings.listeners.forEachListener { it.onDistractionStopped(Driving(now(), DrivingStartReason.HIGHSPEED)) }

        // Polls up to 100 times at 50 ms, about 5 s, for the manager to reach IDLE after the stop.
        repeat(100) { if (scope.get<DistractionManager>().state != DistractionState.IDLE) Thread.sleep(50) }
        val stored = stored(tripId)
        // Three distinct types, AWAKE, UNLOCK and the call, and all must have a non-negative
        // duration, so the still-open call was closed at stop.
        assertEquals(3, stored.map { it.type }.toSet().size)
        assertTrue(stored.all { it.duration != null && it.duration!! >= 0 })
    }

    @Test
    fun anUnlockStaysOneDistractionUntilTheScreenLocks() {
        val tripId = drive(listOf(DistractionType.UNLOCK))
        assertEquals(DistractionType.UNLOCK, begun.take())
        // USER_PRESENT while an unlock is already open must not begin a second one.
        send(Intent.ACTION_USER_PRESENT)
        send(Intent.ACTION_SCREEN_OFF)
        assertEquals(DistractionType.UNLOCK, ended.take()?.type)
        // After the lock, the next USER_PRESENT opens a new unlock.
        send(Intent.ACTION_USER_PRESENT)
        assertEquals(DistractionType.UNLOCK, begun.take())
        assertTrue(begun.isEmpty())
        // Ordered by timestamp, the first unlock is closed and the second is still open with a
        // null duration.
        assertEquals(listOf(true, false), stored(tripId).sortedBy { it.timestamp }.map { it.duration != null })
    }

    @Test
    fun aPhoneLiftedForSeveralSecondsIsRecordedAsHandling() {
        // Gravity, accelerometer and magnetic field sensors are added to the shadow sensor manager
        // before drive(), so the manager can find them.
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val byType = listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .associateWith { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        // Moves the uptime clock forward 10 s, so the base taken 7 s back below lands after zero
        // rather than before it.
        SystemClock.sleep(10_000)
        val tripId = drive(listOf(DistractionType.HANDLING))
        val manager = DriveKitDependencies.scope().get<DistractionManager>()
        // Waits up to about 5 s for RUNNING, so the sensor listeners are registered before events
        // are sent.
        repeat(100) { if (manager.state != DistractionState.RUNNING) Thread.sleep(50) }
        // Seven seconds back in uptime: the gravity at rest, then the phone lifted at 2.5 g.
        val base = SystemClock.elapsedRealtime() - 7_000
        // Sends one event with values (0, 0, z) stamped base + at ms, converted to nanoseconds; at
        // = 100 gives (base + 100) × 1,000,000 ns.
        fun sense(type: Int, z: Float, at: Long) = byType.getValue(type).let { sensor ->
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(0f, 0f, z)).setTimestamp(TimeUnit.MILLISECONDS.toNanos(base + at)).build(), sensor)
        }
        offMain {
            sense(Sensor.TYPE_GRAVITY, SensorManager.GRAVITY_EARTH, 0)
            // The detector skips what comes in the first millisecond after its first sample; these come faster than 10 Hz.
            (1..65).forEach { sense(Sensor.TYPE_ACCELEROMETER, 2.5f * SensorManager.GRAVITY_EARTH, it * 100L); if (it == 1) Thread.sleep(5) }
        }
        assertEquals(DistractionType.HANDLING, begun.take())
        // The trip ends (at its last point) before driving stops: the handling ends with it.
        val tripEnd = now() - 1_000
        // The end time is written straight to the DAO before the stop, so the stop closes the
        // handling at that time rather than at now.
        offMain { DriveKitDependencies.scope().get<TripDao>().setTripEndTime(tripId, tripEnd) }
        drivings.listeners.forEachListener { it.onDistractionStopped(Driving(now(), DrivingStartReason.HIGHSPEED)) }

        repeat(100) { if (manager.state != DistractionState.IDLE) Thread.sleep(50) }
        val handling = stored(tripId).single()
        assertEquals(DistractionType.HANDLING, handling.type)
        // The open handling ends exactly at the trip end: timestamp plus duration equals tripEnd.
        assertEquals(tripEnd, handling.timestamp + handling.duration!!)
        // The lift started about 6.9 s before now and the trip ends 1 s before now, so the
        // duration is expected between 5 and 7 s.
        assertTrue("duration ${handling.duration}", handling.duration!! in 5_000..7_000)
    }

    @Test
    fun aResumedTripEndsOnlyItsOpenDistractionsAtTheGivenTime() {
        // Nothing is monitored; the distractions below are saved directly instead.
        val tripId = drive(emptyList())
        val repository = DriveKitDependencies.scope().get<DistractionRepository>()
        offMain {
            repository.saveDistraction(Distraction(type = DistractionType.UNLOCK, timestamp = 1_000, duration = 500), tripId)
            repository.saveDistraction(Distraction(type = DistractionType.AWAKE, timestamp = 2_000), tripId)
            // Given time 5,000: the closed UNLOCK keeps its 500, and the open AWAKE from 2,000
            // gets 5,000 − 2,000 = 3,000.
            DriveKitDependencies.scope().get<DistractionManager>().stopForResumedTrip(tripId, 5_000)
        }
        assertEquals(listOf(500L, 3_000L), stored(tripId).sortedBy { it.timestamp }.map { it.duration })
    }
}
