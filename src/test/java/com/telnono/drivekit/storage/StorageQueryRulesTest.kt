/*
 * Checks three storage rules against Room, through the repositories and DAOs that Koin provides:
 * which unsent rows `saveTripEvents` reports the earliest time of, what `deleteTripData` removes
 * and keeps, and how the start and stop location queries and `closeCurrentSegment` follow a trip's
 * stored transitions. Each test builds its rows with ids that the database assigns, changes some
 * row states, and then asserts on what the reads return. All storage calls run inside `offMain`
 * from `StorageTestBase`, and trips come from its `trip` helper.
 */
package com.telnono.drivekit.storage

import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.storage.dao.CleanupDao
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageQueryRulesTest : StorageTestBase() {

    /**
     * Every fix shares the same coordinates and uptime, so only the timestamp tells them apart,
     * and the assertions compare timestamps.
     */
    private fun location(timestamp: Long) = Location(45.0, 7.0, 200.0, systemUptime = 5, timestamp = timestamp)

    /**
     * The crash buffer is empty because only the type and timestamp take part in these queries.
     */
    private fun crash(type: CrashType, timestamp: Long) = CrashEvent(type = type, buffer = byteArrayOf(), timestamp = timestamp)

    @Test
    fun earliestUnsentTimeCountsUnsentRowsOfTheTripOfTheGivenTypes() = offMain {
        val trips = repository<TripRepository>()
        val tripId = trips.insertTrip(trip(1_000)).id!!
        repository<LocationRepository>().addLocations(listOf(location(5_000), location(1_500)), tripId, true, true)
        repository<CrashRepository>().saveCrashes(listOf(crash(CrashType.NORMAL, 4_000), crash(CrashType.MINI, 2_000)), null, tripId)
        repository<DistractionRepository>().saveDistraction(Distraction(type = DistractionType.UNLOCK, timestamp = 500), tripId + 1)
        val locations = repository<LocationDao>()
        // The fix is found by its timestamp because its id is given by the database on insert.
        locations.updateStates(locations.findByTripId(tripId).filter { it.timestamp == 1_500L }.map { it.id!! }, EntityState.SENT)

        // With no types named, the MINI crash at 2_000 is expected to be the earliest. The SENT
        // fix at 1_500 and the other trip's distraction at 500 are not counted, although both are
        // earlier.
        assertEquals(2_000L, trips.saveTripEvents(tripId, emptyList(), emptyList(), emptyList()))
        // With only NORMAL crashes named, the MINI crash drops out, and the NORMAL crash at 4_000
        // comes ahead of the fix at 5_000.
        assertEquals(4_000L, trips.saveTripEvents(tripId, listOf(CrashType.NORMAL), listOf(DistractionType.UNLOCK), listOf(EventType.BRAKING)))
        // A trip id with no rows at all gives null rather than a time.
        assertNull(trips.saveTripEvents(tripId + 2, emptyList(), emptyList(), emptyList()))
    }

    @Test
    fun cleanUpDeletesOldSentDataAndKeepsUnsentData() = offMain {
        val tripDao = repository<TripDao>()
        val trips = repository<TripRepository>()
        val sentTrip = trips.insertTrip(trip(100)).id!!
        val unsentTrip = trips.insertTrip(trip(200)).id!!
        val openTrip = trips.insertTrip(trip(300)).id!!
        // Both closed trips end at 1_000, which is before the cutoff. The open trip gets no end
        // time.
        listOf(sentTrip, unsentTrip).forEach { tripDao.setTripEndTime(it, 1_000) }
        tripDao.setTripState(sentTrip, EntityState.SENT)
        repository<LocationRepository>().addLocation(location(900), sentTrip, true, true)
        repository<LocationRepository>().addLocation(location(900), unsentTrip, true, true)
        // The timestamp 800 is before the cutoff; its copy at 3_000 is after it.
        val event = DetectedEvent(EventType.CORNERING, AccelerationSample(0.0, 0.0, 0.0), AccelerationSample(0.0, 0.0, 0.0), 10, 1.0, 1.0, 800)
        repository<EventRepository>().addEvents(listOf(event, event.copy(timestamp = 3_000)), null, unsentTrip)
        // Both events of the unsent trip are marked SENT, so only their timestamps decide which
        // one is deleted.
        repository<EventDao>().run { updateStates(findAllByTripId(unsentTrip).map { it.id!! }, EntityState.SENT) }

        repository<CleanupDao>().deleteTripData(2_000)

        // Only the SENT trip that ended before the cutoff is removed; the unsent trip and the open
        // trip stay, in this order.
        assertEquals(listOf(unsentTrip, openTrip), trips.getTrips().map { it.id })
        // Removing the sent trip removes its fix too.
        assertEquals(emptyList<Location>(), repository<LocationRepository>().getLocationsByTrip(sentTrip))
        // The unsent trip's fix at 900 stays, although it is older than the cutoff.
        assertEquals(1, repository<LocationRepository>().getLocationsByTrip(unsentTrip).size)
        // The sent event at 800 goes, being older than 2_000. The sent event at 3_000 stays, being
        // newer.
        assertEquals(listOf(3_000L), repository<EventRepository>().getEventsByTrip(unsentTrip).map { it.timestamp })
    }

    @Test
    fun startAndStopLocationsFollowTheTripsLastTransitions() = offMain {
        val tripId = repository<TripRepository>().insertTrip(trip(1_000)).id!!
        val transitions = repository<TransitionRepository>()
        val locations = repository<LocationRepository>()
        // Every transition uses the AUTOMOTIVE event; only the states and the time vary.
        fun move(from: TripState, to: TripState, at: Long) = transitions.onStateTransition(StateTransition2(from, TripEvent.AUTOMOTIVE, to, at), tripId)
        move(TripState.IDLE, TripState.POSSIBLE_START, 1_000)
        move(TripState.POSSIBLE_START, TripState.TRIP, 2_000)
        move(TripState.TRIP, TripState.POSSIBLE_STOP, 5_000)
        locations.addLocations(listOf(1_500L, 3_000L, 5_500L, 6_000L).map(::location), tripId, true, true)

        // Every fix counts for the start, as all four come after the possible start at 1_000.
        assertEquals(listOf(1_500L, 3_000L, 5_500L, 6_000L), locations.getLocationsForStart(tripId).map { it.timestamp })
        // Only the fixes after the last POSSIBLE_STOP at 5_000 count for the stop.
        assertEquals(listOf(5_500L, 6_000L), locations.getLocationsForStop(tripId).map { it.timestamp })
        // After a return to TRIP at 6_500, closing the segment is expected to keep all four fixes.
        move(TripState.POSSIBLE_STOP, TripState.TRIP, 6_500)
        locations.closeCurrentSegment(tripId)
        assertEquals(4, locations.getLocationsByTrip(tripId).size)
        // The new POSSIBLE_STOP is dated 5_800, earlier than the TRIP transition before it.
        // Closing then drops the fix at 6_000, the only one after 5_800.
        move(TripState.TRIP, TripState.POSSIBLE_STOP, 5_800)
        locations.closeCurrentSegment(tripId)
        assertEquals(listOf(1_500L, 3_000L, 5_500L), locations.getLocationsByTrip(tripId).map { it.timestamp })
    }
}
