package com.telnono.drivekit.detectors

import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.EventDetectorDefinition
import com.telnono.drivekit.di.TripDetectorDefinition
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.EventDetectorListener
import com.telnono.drivekit.eventdetector.implementation.SmaasEventDetector
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmaasEventDetectorTest : DetectorTestBase() {

    private val t0 = 1_700_000_000_000L
    private val events = Inbox<List<DetectedEvent>>()
    private val crashes = Inbox<List<CrashEvent>>()

    override val usesDatabase = true

    private fun motion(at: Long, linearX: Double) = Motion(
        0.0, 0.0, 9.8, 3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0,
        linearX, 0.0, 0.0, systemUptime = at, timestamp = t0 + at
    )

    // 120 s at 10 Hz: a 2 s braking at 40 s (speed 15 then 7 m/s) and a 5 g spike at 80 s.
    private fun recordFinishedTrip(): Long = offMain {
        val scope = DriveKitDependencies.scope()
        val trip = scope.get<TripRepository>().insertTrip(
            Trip(startTime = t0, endTime = t0 + 120_000, mode = DriveMode.SENSOR, status = TripStatus.FINISHED)
        )
        val tripId = trip.id!!
        scope.get<MotionRepository>().addMotions((0 until 1200).map { i ->
            val at = i * 100L
            motion(at, when { at in 40_000..41_900 -> -4.0; at == 80_000L -> 49.0; else -> 0.2 })
        }, tripId)
        scope.get<LocationRepository>().addLocations((0..120).map { s ->
            Location(48.0, 2.0, 0.0, speed = if (s < 41) 15f else 7f, systemUptime = s * 1000L, timestamp = t0 + s * 1000L)
        }, tripId, isProcessed = false, isValid = true)
        tripId
    }

    private fun detector(): SmaasEventDetector {
        provide {
            scoped(definition = TripDetectorDefinition)
            scoped<EventDetector> { EventDetectorDefinition(this, it) }
        }
        DriveKitDependencies.scope().get<ConfigurationManager>().apply {
            setConfiguration(getConfiguration().copy(
                monitoredEvents = EventType.entries.toList(), monitoredCrashes = CrashType.entries.toList()
            ))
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
    fun aBrakingAndACrashAreDetectedFromTheMotionsOfAFinishedTrip() {
        val tripId = recordFinishedTrip()
        val detector = detector()
        detector.start()
        offMain { detector.detectPendingEvents() }

        val braking = events.take(0)!!.single()
        assertEquals(EventType.BRAKING, braking.type)
        assertEquals(t0 + 40_000, braking.timestamp)
        assertEquals(CrashType.NORMAL, crashes.take(0)!!.single().type)
        assertTrue(events.isEmpty() && crashes.isEmpty())
        offMain {
            assertEquals(listOf(EventType.BRAKING), DriveKitDependencies.scope().get<EventRepository>().getEventsByTrip(tripId).map { it.type })
            assertEquals(1, DriveKitDependencies.scope().get<CrashRepository>().findCrashesForTrip(tripId).size)
        }
    }

    @Test
    fun eachChunkIsReadAsSoonAsTheLibraryAnswers() {
        recordFinishedTrip()
        val detector = detector()
        detector.start()
        val started = System.currentTimeMillis()
        offMain { detector.detectPendingEvents() }
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }
}
