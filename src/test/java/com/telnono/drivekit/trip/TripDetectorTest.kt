package com.telnono.drivekit.trip

import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.trip.model.TripStatus
import org.junit.Assert.assertEquals
import org.junit.Test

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
        assertEquals(12, locations(trip).size)
        assertEquals(
            listOf("POSSIBLE_START AUTOMOTIVE", "TRIP AUTOMOTIVE", "POSSIBLE_STOP WALKING", "FINISHED SLOW_INTERPOLATED_SPEED"),
            transitions(trip)
        )
    }
}
