/*
 * Runs SmaasEventDetector on trips recorded through simulated phone sensors and checks what it
 * detects, that it reports it once, and what it stores. recordFinishedTrip inserts a trip, sends
 * sensor events through the motion manager into the trip detector holding that trip, builds the
 * motions, adds one location per second for 120 s and marks the trip FINISHED. detector() monitors
 * every event and crash type, sets a 5 s SMAAS timeout and subscribes a listener that puts events
 * and crashes into two inboxes. Each test then calls start and detectPendingEvents and reads the
 * inboxes and the event and crash repositories.
 */
package com.telnono.drivekit.detectors

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.EventDetectorDefinition
import com.telnono.drivekit.di.MotionSensorDefinition
import com.telnono.drivekit.di.MotionSensorFallbackDefinition
import com.telnono.drivekit.di.TripDetectorDefinition
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.EventDetectorListener
import com.telnono.drivekit.eventdetector.implementation.SmaasEventDetector
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.motion.sensor.implementation.DefaultMotionManager
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.octokit.common.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SmaasEventDetectorTest : DetectorTestBase() {

    /**
     * Shared start of the trip and of every location timestamp; assertions measure event times
     * from it.
     */
    private val t0 = now()
    private val events = Inbox<List<DetectedEvent>>()
    private val crashes = Inbox<List<CrashEvent>>()

    override val usesDatabase = true

    // 120 s at 10 Hz, or samples at [times] (ms), through the phone's sensors into the trip
    // detector, which stores them for a trip ending 5 s after the last: linear acceleration (m/s²)
    // [linearX] at each sample, speed 15 then 7 m/s after 41 s.
    private fun recordFinishedTrip(times: Iterable<Long> = 0 until 120_000L step 100, linearX: (Long) -> Double): Long {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // Five sensors are added to the shadow sensor manager; each sample is sent to all of them.
        val byType = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR).associateWith { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        val scope = DriveKitDependencies.scope()
        // The trip ends 5 s after the last sample; with the default times the last is 119,900, so
        // the end is t0 + 124,900.
        val trip = offMain { scope.get<TripRepository>().insertTrip(
            Trip(startTime = t0, endTime = t0 + times.last() + 5_000, mode = DriveMode.SENSOR, status = TripStatus.TRIP)) }
        val manager = scope.get<MotionSensor>() as DefaultMotionManager
        // The trip detector gets the trip as ongoing and listens directly to the motion manager,
        // so the motions built below belong to this trip.
        manager.subscribe(scope.get<TripDetector>().apply { setOngoingTrip(trip) }, direct)
        manager.start()
        // Uptime is read once; each event is stamped (uptime + at) ms in nanoseconds, e.g. at
        // 40,000 gives (uptime + 40,000) × 1,000,000.
        val uptime = SystemClock.elapsedRealtime()
        for (at in times) for ((type, sensor) in byType) {
            // Only linear acceleration carries the test signal on x; every other sensor gets
            // gravity on z and 1 in the fourth slot.
            val values = if (type == Sensor.TYPE_LINEAR_ACCELERATION) floatArrayOf(linearX(at).toFloat(), 0f, 0f, 0f)
                else floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH, 1f)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp((uptime + at) * 1_000_000).build(), sensor)
        }
        return offMain {
            manager.buildMotions()
            manager.stop()
            // 121 locations at s = 0..120 s; speed is 15 m/s before 41 s and 7 m/s from then on.
            scope.get<LocationRepository>().addLocations((0..120).map { s ->
                Location(48.0, 2.0, 0.0, speed = if (s < 41) 15f else 7f, systemUptime = s * 1000L, timestamp = t0 + s * 1000L)
            }, trip.id!!, isProcessed = false, isValid = true)
            // The trip is marked FINISHED only after its motions and locations are stored.
            scope.get<TripRepository>().setTripStatus(trip.id!!, TripStatus.FINISHED)
            trip.id!!
        }
    }

    private fun detector(): SmaasEventDetector {
        provide {
            scoped(definition = TripDetectorDefinition)
            scoped<EventDetector> { EventDetectorDefinition(this, it) }
            scoped<MotionSensor> { MotionSensorDefinition(this, it) }
            scoped<SamplingSensor> { MotionSensorFallbackDefinition(this, it) }
        }
        DriveKitDependencies.scope().get<ConfigurationManager>().apply {
            setConfiguration(getConfiguration().copy(
                monitoredEvents = EventType.entries.toList(), monitoredCrashes = CrashType.entries.toList()
            ))
            // The third test expects the whole detection to take less than this 5 s timeout.
            setRemoteConfiguration(getRemoteConfiguration().copy(smaasDetectionTimeout = 5_000))
        }
        return (DriveKitDependencies.scope().get<EventDetector>() as SmaasEventDetector).apply {
            subscribe(object : EventDetectorListener {
                override fun onEventsDetected(events: List<DetectedEvent>, trip: Trip) = this@SmaasEventDetectorTest.events.put(events)
                override fun onCrashesDetected(crashes: List<CrashEvent>, trip: Trip) = this@SmaasEventDetectorTest.crashes.put(crashes)
            }, direct)
        }
    }

    @Test
    fun aBrakingAndACrashFromThePhonesSensorsAreDetectedOnceInAFinishedTrip() {
        val detector = detector()
        // A 2 s braking at 40 s and a 5 g spike at 80 s.
        val tripId = recordFinishedTrip { at -> when { at in 40_000..41_900 -> -4.0; at == 80_000L -> 5.0 * SensorManager.GRAVITY_EARTH; else -> 0.2 } }
        detector.start()
        offMain { detector.detectPendingEvents() }

        // take(0) reads what is already there; single() requires exactly one braking.
        val braking = events.take(0)!!.single()
        assertEquals(EventType.BRAKING, braking.type)
        // The braking must be placed between 40 and 41 s after t0.
        assertTrue(braking.timestamp - t0 in 40_000..41_000)
        assertEquals(-408.0, braking.maxValue.x, 1.0) // -4 m/s² in milli-g
        val crash = crashes.take(0)!!.single()
        assertEquals(CrashType.NORMAL, crash.type)
        assertEquals(5000.0, crash.impact, 2.0) // 5 g in milli-g
        // Nothing else arrived, so the braking and the crash were each reported once.
        assertTrue(events.isEmpty() && crashes.isEmpty())
        offMain {
            // The stored timestamps must match the reported ones, one row each.
            assertEquals(listOf(braking.timestamp), DriveKitDependencies.scope().get<EventRepository>().getEventsByTrip(tripId).map { it.timestamp })
            assertEquals(listOf(crash.timestamp), DriveKitDependencies.scope().get<CrashRepository>().findCrashesForTrip(tripId).map { it.timestamp })
        }
    }

    @Test
    fun aCrashAfterMoreThan100sWithoutMotionsIsDetected() {
        val detector = detector()
        // Motions for 10 s, none for 130 s, then 20 s with a 5 g spike at 150 s.
        recordFinishedTrip((0 until 10_000L step 100) + (140_000 until 160_000L step 100)) { at ->
            if (at == 150_000L) 5.0 * SensorManager.GRAVITY_EARTH else 0.2
        }
        detector.start()
        offMain { detector.detectPendingEvents() }

        assertEquals(5000.0, crashes.take(0)!!.single().impact, 2.0) // 5 g in milli-g
    }

    @Test
    fun aCalmTripGivesNothingAndEachChunkIsReadAsSoonAsTheLibraryAnswers() {
        val detector = detector()
        val tripId = recordFinishedTrip { 0.2 }
        detector.start()
        // The run must finish in under the 5 s timeout, so no chunk waits the timeout out.
        val started = System.currentTimeMillis()
        offMain { detector.detectPendingEvents() }
        assertTrue(System.currentTimeMillis() - started < 5_000)

        // A constant 0.2 m/s² gives no event or crash, and nothing is stored.
        assertTrue(events.isEmpty() && crashes.isEmpty())
        offMain {
            assertTrue(DriveKitDependencies.scope().get<EventRepository>().getEventsByTrip(tripId).isEmpty())
            assertTrue(DriveKitDependencies.scope().get<CrashRepository>().findCrashesForTrip(tripId).isEmpty())
        }
    }
}
