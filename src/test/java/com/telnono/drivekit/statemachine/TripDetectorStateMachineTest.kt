/*
 * Checks the trip detector's state machine table, whose rows are matched by source state, event
 * and destination together. A move with no matching row throws IllegalStateException and leaves
 * the machine unchanged. The tests walk a full trip cycle, probe missing rows with assertNoRow,
 * check reset, and check how toTripTransition maps transitions to trip statuses. One machine per
 * test instance carries state from one move to the next, so each move's source is the previous
 * destination.
 */
package com.telnono.drivekit.statemachine

import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.model.toTripTransition
import com.telnono.drivekit.trip.tripdetector.TripDetectorStateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripDetectorStateMachineTest {

    private val machine = TripDetectorStateMachine()

    private fun move(to: TripState, event: TripEvent) = machine.transitionTo(to, event)

    /**
     * Records the state and last event, expects the move to throw IllegalStateException, and
     * checks both values are unchanged afterwards; any other exception type propagates and fails
     * the test.
     */
    private fun assertNoRow(to: TripState, event: TripEvent) {
        val before = machine.state
        val lastEvent = machine.lastEvent
        try {
            move(to, event)
            fail("'$before' -> '$to' on '$event' has no row but was taken")
        } catch (_: IllegalStateException) {
        }
        assertEquals(before, machine.state)
        assertEquals(lastEvent, machine.lastEvent)
    }

    @Test
    fun `a trip goes idle, possible start, trip, possible stop and back to idle`() {
        // A cycle from IDLE that leaves TRIP for POSSIBLE_STOP twice, returns to TRIP once on
        // DRIVE, and ends in IDLE on WALKING.
        val moves = listOf(
            TripState.POSSIBLE_START to TripEvent.HIGH_INSTANT_SPEED,
            TripState.TRIP to TripEvent.HIGH_SPEED,
            TripState.POSSIBLE_STOP to TripEvent.PARK,
            TripState.TRIP to TripEvent.DRIVE,
            TripState.POSSIBLE_STOP to TripEvent.WALKING,
            TripState.IDLE to TripEvent.WALKING,
        )
        var source = TripState.IDLE
        for ((to, event) in moves) {
            // Each transition reports the previous destination as its source, along with its event
            // and destination, and the machine holds both values afterwards.
            val transition = move(to, event)
            assertEquals(source, transition.source)
            assertEquals(event, transition.event)
            assertEquals(to, transition.destination)
            assertEquals(to, machine.currentState)
            assertEquals(event, machine.lastEvent)
            source = to
        }
    }

    @Test
    fun `a move with no row throws and leaves the machine as it was`() {
        // IDLE reaches TRIP only by RESUME, and HIGH_SPEED starts nothing from IDLE.
        assertNoRow(TripState.TRIP, TripEvent.AUTOMOTIVE)
        assertNoRow(TripState.POSSIBLE_START, TripEvent.HIGH_SPEED)
        // A valid start, so the next probes are made from POSSIBLE_START.
        move(TripState.POSSIBLE_START, TripEvent.ACCELERATION)
        // ACCELERATION confirms nothing from POSSIBLE_START, and a start is never skipped to a stop.
        assertNoRow(TripState.TRIP, TripEvent.ACCELERATION)
        assertNoRow(TripState.POSSIBLE_STOP, TripEvent.PARK)
        // The two refused moves left the last event at ACCELERATION.
        assertEquals(TripEvent.ACCELERATION, machine.lastEvent)
    }

    @Test
    fun `rows are keyed by source, event and destination`() {
        // RESUME has three rows out of IDLE; the destination picks one.
        for (to in listOf(TripState.POSSIBLE_START, TripState.POSSIBLE_STOP, TripState.TRIP)) {
            // Reset before each RESUME so every row is tried from IDLE; the loop leaves the
            // machine in TRIP.
            machine.reset()
            assertEquals(TripState.IDLE, move(to, TripEvent.RESUME).source)
            assertEquals(to, machine.state)
        }
        // From TRIP, DEVICE_DISCONNECTED has a row to POSSIBLE_STOP only, though it has one to IDLE
        // from POSSIBLE_START and POSSIBLE_STOP.
        assertNoRow(TripState.IDLE, TripEvent.DEVICE_DISCONNECTED)
        move(TripState.POSSIBLE_STOP, TripEvent.DEVICE_DISCONNECTED)
        // From POSSIBLE_STOP, DEVICE_EVENT does not lead back to TRIP, but DEVICE_CONNECTED does.
        assertNoRow(TripState.TRIP, TripEvent.DEVICE_EVENT)
        move(TripState.TRIP, TripEvent.DEVICE_CONNECTED)
        // TRIP has no row to itself on DEVICE_CONNECTED.
        assertNoRow(TripState.TRIP, TripEvent.DEVICE_CONNECTED)
    }

    @Test
    fun `reset returns to idle and forgets the last event`() {
        move(TripState.POSSIBLE_START, TripEvent.MANUAL)
        // MANUAL takes IDLE to POSSIBLE_START and then on to TRIP.
        move(TripState.TRIP, TripEvent.MANUAL)
        machine.reset()
        assertEquals(TripState.IDLE, machine.state)
        assertNull(machine.lastEvent)
        // After the reset, IDLE has no MANUAL row to itself.
        assertNoRow(TripState.IDLE, TripEvent.MANUAL)
    }

    @Test
    fun `an end from possible start or a forbidden network is stored invalid, other ends finished`() {
        val start = move(TripState.POSSIBLE_START, TripEvent.AUTOMOTIVE).toTripTransition()
        // IDLE maps to no trip status, so a start has a null source.
        assertNull(start.source)
        assertEquals(TripStatus.POSSIBLE_START, start.destination)
        // Leaving POSSIBLE_START for IDLE on PARK maps to INVALID.
        assertEquals(TripStatus.INVALID, move(TripState.IDLE, TripEvent.PARK).toTripTransition().destination)

        move(TripState.TRIP, TripEvent.RESUME)
        // From TRIP, an end on NETWORK_FORBIDDEN also maps to INVALID.
        assertEquals(TripStatus.INVALID, move(TripState.IDLE, TripEvent.NETWORK_FORBIDDEN).toTripTransition().destination)
        move(TripState.TRIP, TripEvent.RESUME)
        // An end from TRIP on SLOW_SPEED maps TRIP to FINISHED.
        val end = move(TripState.IDLE, TripEvent.SLOW_SPEED).toTripTransition()
        assertEquals(TripStatus.TRIP, end.source)
        assertEquals(TripStatus.FINISHED, end.destination)
    }
}
