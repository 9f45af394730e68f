/*
 * Drives `TripDetector` from end to end. Tests feed it activity-recognition intents and GPS fixes
 * through the base's `activity`, `fix` and `drive` helpers, and then check the strings the
 * listener left in `events`, the trips and fixes in storage, and the stored transitions. The cases
 * cover automatic, manual and resumed trips, failed starts, stops for jumps, inactivity or slow
 * speed, origin estimation, a connected tag's battery and firmware, and the separate driving
 * detector. Timings are built from `now()`, so each expectation depends on the gaps between the
 * fix timestamps the test sends.
 */
package com.telnono.drivekit.trip

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.bluetooth.TagRadio
import com.telnono.drivekit.bluetooth.await
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.common.Coordinate
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.drivingdetector.model.Driving
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.drivingdetector.DrivingDetectorListener
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.octokit.common.Version
import devices.TagDevice
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

class TripDetectorTest : TripDetectorTestBase() {

    @Test
    fun `an automatic trip goes from a possible start to idle, told to listeners and stored`() {
        startDetector()
        activity(DetectedActivity.IN_VEHICLE)
        val stoppedAt = drive(12, speed = 12f)
        activity(DetectedActivity.IN_VEHICLE)
        activity(DetectedActivity.WALKING)
        fix(now() + 120_000, 0f, stoppedAt)

        assertEquals(
            listOf(
                "POSSIBLE_START AUTOMOTIVE", "TRIP AUTOMOTIVE", "started",
                "POSSIBLE_STOP WALKING", "IDLE SLOW_INTERPOLATED_SPEED", "stopped",
            ),
            events
        )
        val trip = trips.single()
        assertEquals(TripStatus.FINISHED, trip.status)
        // The pause and extra settle let the work that follows the stop finish before the ongoing
        // trip and storage are read.
        Thread.sleep(500)
        settle()
        assertEquals(null, detector.ongoingTrip)
        // Thirteen fixes were sent in all, and twelve are expected to be stored.
        assertEquals(12, locations(trip).size)
        // Storage records FINISHED where the listener reported IDLE.
        assertEquals(
            listOf("POSSIBLE_START AUTOMOTIVE", "TRIP AUTOMOTIVE", "POSSIBLE_STOP WALKING", "FINISHED SLOW_INTERPOLATED_SPEED"),
            transitions(trip)
        )
    }

    @Test
    fun `fixes taken during the trip while the motion sensor runs are valid and wait for event detection`() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        // Robolectric's sensor manager lists no sensors until these are added, so the motion
        // sensor would have nothing to run on.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ROTATION_VECTOR).forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        startDetector { it.setConfiguration(it.getConfiguration().copy(monitoredEvents = EventType.entries.toList())) }
        activity(DetectedActivity.IN_VEHICLE)
        var latitude = drive(10, speed = 12f)
        activity(DetectedActivity.IN_VEHICLE)
        val driving = now()
        (1..3).forEach { latitude += 6 / 111_000.0; fix(driving + it * 500L, 12f, latitude) }

        val tripId = detector.ongoingTrip!!.id!!
        val stored = offMain { scope.get<LocationDao>().findByTripId(tripId) }
        // 10 driving fixes plus 3 more make 13, all expected to be valid and still unprocessed.
        assertEquals(List(13) { true }, stored.map { it.valid })
        assertEquals(List(13) { false }, stored.map { it.processed })
    }

    @Test
    fun `a possible start that never gets up to speed ends not started`() {
        startDetector()
        activity(DetectedActivity.IN_VEHICLE)
        assertTrue(detector.isStartWindowScheduled())
        val at = drive(3, speed = 1f)
        // The fix at 0 m/s two minutes later comes before the possible start ever reaches speed,
        // at only 1 m/s.
        fix(now() + 120_000, 0f, at)
        assertFalse(detector.isStartWindowScheduled())

        assertEquals(listOf("POSSIBLE_START AUTOMOTIVE", "IDLE SLOW_INTERPOLATED_SPEED", "not started"), events)
        // `trips` is empty because `getTrips` leaves out INVALID trips, as
        // `StorageRepositoriesTest` expects, so the trip is checked through `lastTrip` instead.
        assertEquals(emptyList<Trip>(), trips)
        assertEquals(listOf("POSSIBLE_START AUTOMOTIVE", "INVALID SLOW_INTERPOLATED_SPEED"), transitions(lastTrip!!))
    }

    @Test
    fun `a possible start whose window runs out keeps location fast until its countdown ends, then slows it`() {
        startDetector()
        activity(DetectedActivity.IN_VEHICLE)
        // The task is cancelled and run at once, so the start window ends without waiting for its
        // delay.
        offMain { detector.startWindowTask?.let { it.cancel(); it.run() } }
        settle()
        assertEquals(listOf("POSSIBLE_START AUTOMOTIVE", "IDLE START_FAILURE", "not started"), events)
        // Location stays FAST after the failed start until the countdown task has run.
        assertEquals(LocationFrequency.FAST, detector.locationManager.value.frequency)

        offMain { detector.countdownTask?.let { it.cancel(); it.run() } }
        assertEquals(LocationFrequency.SLOW, detector.locationManager.value.frequency)
    }

    @Test
    fun `a manual trip starts and stops on request only`() {
        // With MANUAL detection, no activity intent is sent; only the two calls start and stop the
        // trip.
        startDetector { it.setConfiguration(it.getConfiguration().copy(tripDetectionMode = TripDetectionMode.MANUAL)) }
        offMain { detector.startManualTrip() }
        drive(4, speed = 12f)
        // The time is taken before the stop, so the stored end time must be no earlier.
        val stop = now()
        offMain { detector.stopManualTrip() }

        assertEquals(listOf("POSSIBLE_START MANUAL", "TRIP MANUAL", "started", "IDLE MANUAL", "stopped"), events)
        val trip = trips.single()
        assertEquals(TripStatus.FINISHED, trip.status)
        assertTrue(trip.endTime!! >= stop)
        assertEquals(4, locations(trip).size)
    }

    @Test
    fun `a trip started with a tag connected stores the tag's battery level and firmware`() {
        // Both Bluetooth permissions are granted before the detector starts in ASSISTED mode.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        startDetector {
            it.setConfiguration(it.getConfiguration().copy(mode = ConfigurationMode.ASSISTED, tripDetectionMode = TripDetectionMode.MANUAL))
        }
        val tag = TagDevice("C0:FF:EE:00:02:02", major = 0x31, minor = 0x02, batteryLevel = 64, firmwareVersion = "2.16.1")
        TagRadio(tag)
        val manager = scope.get<BluetoothConnectionManager>()
        // `await` turns the callback of `connect` into a result, and the connection must succeed.
        // The expected `deviceId` is the one given here.
        assertTrue(await { manager.connect(DeviceInfo(deviceId = "3102", type = DeviceType.TAG_B810, major = tag.major, minor = tag.minor,
            mac = tag.address, tagName = TagDevice.PROXIMITY_UUID, lastUpdate = 0L, firstDetection = 0L).apply { calibrated = true }, callback = it) }.isSuccess)
        // The loop polls for up to 200 × 50 ms, about 10 s, until the manager reports a device for
        // trip detection.
        repeat(200) { if (manager.tripDetectionDevice() == null) Thread.sleep(50) }
        offMain { detector.startManualTrip() }

        var trip = trips.single()
        // The trip is read again for up to 100 × 50 ms, about 5 s, because the battery level and
        // firmware are stored after the trip starts.
        repeat(100) { if (trip.deviceBatteryLevel == null || trip.deviceFw == null) { Thread.sleep(50); settle(); trip = trips.single() } }
        assertEquals(listOf("3102", 64, Version("2.16.1")), listOf(trip.deviceId, trip.deviceBatteryLevel, trip.deviceFw))
    }

    /**
     * Stores a TRIP-status trip that started ten minutes ago, with one valid, unprocessed fix
     * taken `lastFixAgo` ms before now.
     */
    private fun storedTrip(lastFixAgo: Long): Trip = offMain {
        val trip = scope.get<TripRepository>().insertTrip(
            Trip(startTime = now() - 600_000, mode = DriveMode.SENSOR, status = TripStatus.TRIP)
        )
        scope.get<LocationRepository>().addLocation(
            Location(45.0, 7.0, 200.0, 5f, speed = 12f, systemUptime = 0, timestamp = now() - lastFixAgo), trip.id!!, false, true
        )
        trip
    }

    @Test
    fun `a stored trip is resumed after a restart`() {
        val trip = storedTrip(lastFixAgo = 5_000)
        startDetector()
        // A resumed trip reports only TRIP RESUME: no possible start and no "started".
        assertEquals(listOf("TRIP RESUME"), events)
        assertEquals(trip.id, detector.ongoingTrip?.id)
        drive(2, speed = 12f, latitude = 45.0001)
        // The stored fix plus two new ones make 3.
        assertEquals(3, locations(trip).size)
    }

    @Test
    fun `a stored trip whose last fix is older than the resume timeout is closed at start`() {
        // A fix 5 s old is resumed and one 60 s old is closed, so these tests place the resume
        // timeout between the two.
        val trip = storedTrip(lastFixAgo = 60_000)
        startDetector()
        assertEquals(emptyList<String>(), events)
        assertEquals(null, detector.ongoingTrip)
        assertEquals(TripStatus.FINISHED, trips.single { it.id == trip.id }.status)
    }

    @Test
    fun `the driving detector reports driving during a trip session from the speed of its fixes`() {
        // A blocking queue lets the test wait for callbacks that may come from another thread.
        val drivings = LinkedBlockingQueue<String>()
        startDetector()
        scope.get<DrivingDetector>().subscribe(object : DrivingDetectorListener {
            override fun onDistractionStarted(driving: Driving) { drivings += "started ${driving.startReason}" }
            override fun onDistractionStopped(driving: Driving) { drivings += "stopped ${driving.stopReason} ${driving.endTime}" }
        }, Runnable::run)
        activity(DetectedActivity.IN_VEHICLE)
        val at = drive(2, speed = 12f)
        val slowAt = now()
        fix(slowAt, 0.2f, at)

        assertEquals("started HIGHSPEED", drivings.poll(1, TimeUnit.SECONDS))
        // The end time is expected to be the timestamp of the 0.2 m/s fix; `poll` gives null after
        // 6 s with no stop, which fails the assertion.
        assertEquals("stopped SLOWSPEED $slowAt", drivings.poll(6, TimeUnit.SECONDS))
    }

    @Test
    fun `the origin of a new trip is the end of the previous one when it ended close by and recently`() {
        // The previous trip's last fix is at latitude 45.0, five minutes ago, and it is then
        // marked FINISHED.
        val previous = storedTrip(lastFixAgo = 300_000)
        offMain {
            scope.get<TripRepository>().setTripStatus(previous.id!!, TripStatus.FINISHED)
            // `setTripParent` is given the same time as that last fix.
            scope.get<TripRepository>().setTripParent(previous.id!!, now() - 300_000)
        }
        startDetector()
        activity(DetectedActivity.IN_VEHICLE)
        // The new trip drives from 45.002, about 222 m north, so an origin of 45.0 can only come
        // from the previous trip.
        drive(12, speed = 12f, latitude = 45.002)
        activity(DetectedActivity.IN_VEHICLE)
        // Waiting on an empty task submitted to the estimator's executor makes sure the trip is
        // read after the estimator's queued work.
        scope.get<TripOriginEstimator>().executor.submit {}.get()

        val trip = trips.single { it.id != previous.id }
        assertEquals(45.0, trip.origin!!.latitude, 1e-9)
    }

    /**
     * Repeats the automatic start of the first test and returns the latitude of the last fix.
     */
    private fun intoTrip(): Double {
        startDetector()
        activity(DetectedActivity.IN_VEHICLE)
        return drive(12, speed = 12f).also { activity(DetectedActivity.IN_VEHICLE) }
    }

    @Test
    fun `fixes jumping faster than maxJumpDistance are not stored, and enough of them in a row end the trip`() {
        val at = intoTrip()
        val from = now()
        // Each fix is 0.01° further, about 1.1 km in 300 ms, far beyond the 12 m/s it reports.
        repeat(20) { fix(from + it * 300L, 12f, at + (it + 1) * 0.01) }

        // The stop reason is the second to last event, since a "stopped" event follows it.
        assertEquals("IDLE CONSECUTIVE_JUMPS", events[events.size - 2])
        // Only the twelve fixes from before the jumps are stored.
        assertEquals(12, locations(lastTrip!!).size)
    }

    @Test
    fun `a fix after more than the restart interval ends the trip for inactivity, however far it moved`() {
        val at = intoTrip()
        // The fix comes 21 minutes later and 0.2°, about 22 km, further on.
        fix(now() + 21 * 60_000, 12f, at + 0.2)

        assertEquals(listOf("IDLE INACTIVITY", "stopped"), events.takeLast(2))
    }

    @Test
    fun `without activity recognition an automatic trip starts from fixes alone at driving speed`() {
        startDetector()
        // Leaving a geofence region takes the place of an activity intent as the trigger.
        offMain { detector.onGeofencingRegionExit(GeofenceRegion(Coordinate(45.0, 7.0), 100f, "home")) }
        val from = now()
        // Fixes 31 s apart, each 12 × 31 m further north, keep the distance covered in line with
        // the 12 m/s reported.
        repeat(8) { fix(from + it * 31_000L, 12f, 45.0 + it * 12 * 31 / 111_000.0) }

        assertEquals(listOf("POSSIBLE_START HIGH_INSTANT_SPEED", "TRIP HIGH_SPEED", "started"), events)
    }

    @Test
    fun `on foot, fixes at speed do not take a possible stop back to a trip`() {
        val at = intoTrip()
        activity(DetectedActivity.WALKING)
        val from = now()
        // Fixes 31 s apart at 3 m/s, each 3 × 31 m further on, move at a steady walking pace. The
        // last event is expected to stay POSSIBLE_STOP.
        repeat(9) { fix(from + (it + 1) * 31_000L, 3f, at + (it + 1) * 3 * 31 / 111_000.0) }

        assertEquals("POSSIBLE_STOP WALKING", events.last())
    }
}
