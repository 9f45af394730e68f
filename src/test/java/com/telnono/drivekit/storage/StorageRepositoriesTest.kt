/*
 * Each test writes records through one repository, usually across two trip ids, types or states,
 * and then asserts that the reads filter, order and map them as expected. Some reads are checked
 * against derived values: a distraction's duration comes from its end time minus its start, and a
 * transition from IDLE reads back with a null source. Storage calls run inside `offMain` and
 * repositories come from `repository()`, both from `StorageTestBase`, which also closes the Room
 * database after each test.
 */
package com.telnono.drivekit.storage

import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.DeviceRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.BatteryInfo
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.model.TripTransition
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Each record kind stored and read back through the repository Koin gives for it.
@RunWith(RobolectricTestRunner::class)
class StorageRepositoriesTest : StorageTestBase() {

    /**
     * The speed is set so that the whole-object equality in the location test also covers speed.
     */
    private fun location(timestamp: Long) = Location(45.0, 7.0, 200.0, speed = 12f, systemUptime = 5, timestamp = timestamp)

    @Test
    fun tripsAreStoredAndReadBack() = offMain {
        val trips = repository<TripRepository>()
        // The first trip is online in TRIP at 2_000, the next is offline and FINISHED at 1_000,
        // and the last is online and INVALID at 3_000.
        val first = trips.insertTrip(trip(2_000))
        val offline = trips.insertTrip(trip(1_000, ConnectivityState.OFFLINE, TripStatus.FINISHED))
        trips.insertTrip(trip(3_000, status = TripStatus.INVALID))

        // The object that the insert returns, with its new id, is expected to equal the one read
        // back by that id.
        assertEquals(first, trips.getTripById(first.id!!))
        // The offline trip is listed first although it was inserted second, and the INVALID trip
        // is left out.
        assertEquals(listOf(offline.id, first.id), trips.getTrips().map { it.id })
        assertEquals(listOf(offline), trips.getTripsByType(ConnectivityState.OFFLINE))
        // The INVALID trip at 3_000 is online and newer, yet `first` is expected to be the last
        // online trip.
        assertEquals(first, trips.getLastTripByType(ConnectivityState.ONLINE))
        // Both listed trips use SENSOR mode; the INVALID trip is again absent.
        assertEquals(listOf(offline.id, first.id), trips.getTripsByMode(DriveMode.SENSOR).map { it.id })
    }

    @Test
    fun locationsAreStoredAndReadBackByTrip() = offMain {
        val locations = repository<LocationRepository>()
        // Trip 1 gets one fix that is processed and not valid, then two that are unprocessed and
        // valid. Trip 2 gets a fix at 4_000 that must not show up in trip 1.
        locations.addLocation(location(1_000), 1, isProcessed = true, isValid = false)
        locations.addLocations(listOf(location(2_000), location(3_000)), 1, isProcessed = false, isValid = true)
        locations.addLocation(location(4_000), 2, isProcessed = false, isValid = true)

        // All of trip 1's fixes come back in time order, whatever their flags.
        assertEquals(listOf(1_000L, 2_000L, 3_000L), locations.getLocationsByTrip(1).map { it.timestamp })
        // The fix at 1_000, the one stored processed and not valid, is left out here.
        assertEquals(listOf(2_000L, 3_000L), locations.getTripLocations(1).map { it.timestamp })
        // The newest fix of trip 1 is expected to equal a freshly built one, so every stored field
        // survives the round trip.
        assertEquals(location(3_000), locations.getLastLocation(1))
    }

    @Test
    fun eventsAreStoredAndReadBackByTrip() = offMain {
        val events = repository<EventRepository>()
        val event = DetectedEvent(EventType.BRAKING, AccelerationSample(1.0, 2.0, 3.0), AccelerationSample(4.0, 5.0, 6.0), 800, 50.0, 20.0, 1_000)
        // The event at 1_000 goes to trip 1, and its copy at 2_000 goes to trip 2.
        events.addEvent(event, "driver", 1)
        events.addEvents(listOf(event.copy(timestamp = 2_000)), "driver", 2)

        // The event read back equals the one given, so every field survives storage.
        assertEquals(listOf(event), events.getEventsByTrip(1))
        assertEquals(1, events.countEventsByTrip(2))
    }

    @Test
    fun crashesAreStoredAndReadBackByTrip() = offMain {
        val crashes = repository<CrashRepository>()
        // The first crash is saved with a device id string and the second with null. Each goes to
        // its own trip.
        crashes.saveCrash(CrashEvent(type = CrashType.MINI, buffer = byteArrayOf(1, 2, 3), timestamp = 1_000), "100A00FF", 1)
        crashes.saveCrash(CrashEvent(type = CrashType.NORMAL, buffer = byteArrayOf(4), timestamp = 2_000), null, 2)

        // `single()` fails if trip 2's crash is returned for trip 1.
        val stored = crashes.findCrashesForTrip(1).single()
        assertEquals(CrashType.MINI, stored.type)
        // `assertArrayEquals` compares the bytes; `equals` on a ByteArray compares only
        // references.
        assertArrayEquals(byteArrayOf(1, 2, 3), stored.buffer)
        assertEquals(stored.timestamp, crashes.findCrash(stored.id!!)!!.timestamp)
    }

    @Test
    fun distractionsAreStoredAndReadBackByTrip() = offMain {
        val distractions = repository<DistractionRepository>()
        // The UNLOCK is saved with no duration; the handheld call has a duration of 500 from
        // 2_000.
        distractions.saveDistraction(Distraction(type = DistractionType.UNLOCK, timestamp = 1_000), 1)
        distractions.saveDistraction(Distraction(type = DistractionType.CALL_HANDHELD, duration = 500, timestamp = 2_000), 1)
        val open = distractions.findDistractionOfType(1, DistractionType.UNLOCK)!!
        // Ending the UNLOCK at 1_300 gives it a duration of 1_300 − 1_000 = 300.
        distractions.updateEndTime(open.id!!, 1_300)

        // Durations are expected as 300 and then 500, in timestamp order.
        assertEquals(listOf(300L, 500L), distractions.findDistractionsForTrip(1).map { it.duration })
        assertEquals(2, distractions.countDistractions(1))
    }

    @Test
    fun motionsAreStoredAndReadBackByTrip() = offMain {
        val motions = repository<MotionRepository>()
        fun motion(timestamp: Long) = Motion(0.1, 0.2, 9.8, 3, 20.0, 5.0, 40.0, 0.0, 0.0, 0.0, 1.0, 0.01, 0.02, 0.03, 0.1, 0.2, 0.0, 5, timestamp = timestamp)
        motions.addMotions(listOf(motion(1_000), motion(2_000), motion(3_000)), 4)
        // Cutoff 2_500: the motions at 1_000 and 2_000 become processed, and the one at 3_000 does
        // not.
        motions.markMotionsSent(4, true, 2_500)

        assertEquals(listOf(true, true, false), motions.getMotions(4).map { it.processed })
        // Removal is strictly before 3_000, so the motion at 3_000 stays.
        motions.removeMotionsBefore(4, 3_000)
        assertEquals(listOf(3_000L), motions.getMotions(4).map { it.timestamp })
        // The remaining motion was not marked, so it counts as unsent. Trip 5 never got motions.
        assertTrue(motions.hasUnsentMotions(4))
        assertFalse(motions.hasMotions(5))
    }

    @Test
    fun batteryRecordsAreStoredAndReadBackByTrip() = offMain {
        val batteries = repository<BatteryRepository>()
        val battery = BatteryInfo(BatteryChargeState.UNPLUGGED, 40, 1_800, powerSave = true, timestamp = 1_000)
        batteries.insertBattery(battery, 7)

        // The battery record read back equals the `BatteryInfo` given, timestamp included.
        assertEquals(listOf(battery), batteries.getBatteries(7))
    }

    @Test
    fun devicesAreStoredAndReadBack() = offMain {
        val devices = repository<DeviceRepository>()
        val device = DeviceInfo("100A00FF", DeviceType.TAG_B810, -60, 90, "B810", "AA:BB:CC:DD:EE:FF", calibrated = true, lastSeenTime = 1_000, lastSyncTime = 2_000)
        devices.saveDevice(device)

        assertEquals(device, devices.findDeviceById("100A00FF"))
        // The MAC address lookup is checked by name only.
        assertEquals(device.name, devices.findDeviceByMacAddress("AA:BB:CC:DD:EE:FF")?.name)
        assertEquals(listOf(device), devices.findDevicesByType(DeviceType.TAG_B810))
    }

    @Test
    fun transitionsAreStoredAndReadBackByTrip() = offMain {
        val transitions = repository<TransitionRepository>()
        // One transition goes in as a state-machine `StateTransition2` and the other directly as a
        // `TripTransition`.
        transitions.onStateTransition(StateTransition2(TripState.IDLE, TripEvent.AUTOMOTIVE, TripState.POSSIBLE_START, 1_000), 3)
        transitions.insertTransition(TripTransition(TripStatus.TRIP, TripStatus.FINISHED, TripEvent.PARK, 2_000), 3)

        // The IDLE source is expected back as null, and the POSSIBLE_START state is expected as
        // the `TripStatus` of the same name.
        assertEquals(
            listOf(
                TripTransition(null, TripStatus.POSSIBLE_START, TripEvent.AUTOMOTIVE, 1_000),
                TripTransition(TripStatus.TRIP, TripStatus.FINISHED, TripEvent.PARK, 2_000),
            ),
            transitions.getTransitions(3),
        )
    }
}
