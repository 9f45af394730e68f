package com.telnono.drivekit.detectors

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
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

@RunWith(RobolectricTestRunner::class)
class DistractionManagerTest : DetectorTestBase() {

    override val usesDatabase = true
    private val context = RuntimeEnvironment.getApplication()

    // The driving detector's part: it only tells its listeners when driving starts and stops.
    class Drivings : DrivingDetector {
        override val listeners = SubscriptionsBag<DrivingDetectorListener>()
        override val state = DrivingDetectorState.entries.first()
        override fun isDriving() = true
        override fun start() {}
        override fun stop() {}
    }

    private val drivings = Drivings()
    private val begun = Inbox<DistractionType>()
    private val ended = Inbox<Distraction>()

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
            setConfiguration(getConfiguration().copy(monitoredDistractions = types))
        }
        shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        val tripId = offMain {
            scope.get<TripRepository>().insertTrip(Trip(startTime = now(), mode = DriveMode.SENSOR, status = TripStatus.TRIP)).id!!
        }
        scope.get<DistractionManager>().subscribe(object : DistractionManagerListener {
            override fun onDistractionManagerBegin(distraction: Distraction) = begun.put(distraction.type)
            override fun onDistractionManagerEnd(distraction: Distraction) = ended.put(distraction)
        }, direct)
        drivings.listeners.forEachListener { it.onDistractionStarted(Driving(now(), DrivingStartReason.HIGHSPEED)) }
        return tripId
    }

    private fun stored(tripId: Long) = offMain { DriveKitDependencies.scope().get<DistractionRepository>().findDistractionsForTrip(tripId) }

    @Test
    fun awakeUnlockAndCallAreRecordedDuringADrive() {
        val tripId = drive(DistractionType.all() - DistractionType.HANDLING)
        val scope = DriveKitDependencies.scope()
        assertEquals(setOf(DistractionType.AWAKE, DistractionType.UNLOCK), setOf(begun.take(), begun.take()))
        send(Intent.ACTION_SCREEN_OFF)
        assertEquals(setOf(DistractionType.AWAKE, DistractionType.UNLOCK), setOf(ended.take()?.type, ended.take()?.type))
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        assertTrue(begun.take()!!.name.startsWith("CALL_"))
        // Stopping closes what is still open in storage; the manager hears no more of the detectors.
        drivings.listeners.forEachListener { it.onDistractionStopped(Driving(now(), DrivingStartReason.HIGHSPEED)) }

        repeat(100) { if (scope.get<DistractionManager>().state != DistractionState.IDLE) Thread.sleep(50) }
        val stored = stored(tripId)
        assertEquals(3, stored.map { it.type }.toSet().size)
        assertTrue(stored.all { it.duration != null && it.duration!! >= 0 })
    }

    @Test
    fun anUnlockStaysOneDistractionUntilTheScreenLocks() {
        val tripId = drive(listOf(DistractionType.UNLOCK))
        assertEquals(DistractionType.UNLOCK, begun.take())
        send(Intent.ACTION_USER_PRESENT)
        send(Intent.ACTION_SCREEN_OFF)
        assertEquals(DistractionType.UNLOCK, ended.take()?.type)
        send(Intent.ACTION_USER_PRESENT)
        assertEquals(DistractionType.UNLOCK, begun.take())
        assertTrue(begun.isEmpty())
        assertEquals(listOf(true, false), stored(tripId).sortedBy { it.timestamp }.map { it.duration != null })
    }
}
