package com.telnono.drivekit.eventdetector

import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventDetectorState
import com.telnono.drivekit.trip.model.Trip

/**
 * Every callback has an empty default body, so an implementer only overrides what it handles.
 */
interface EventDetectorListener {

    /** Called before the first chunk of a trip is processed. */
    fun onTripDetectionStarted(trip: Trip) {}

    /** Called once a finished trip has been fully processed. */
    fun onTripDetectionFinished(trip: Trip) {}

    /**
     * Crashes are reported together with the trip they were detected in.
     */
    fun onCrashesDetected(crashes: List<CrashEvent>, trip: Trip) {}

    fun onEventsDetected(events: List<DetectedEvent>, trip: Trip) {}

    /**
     * Receives each new detector state, including DETECTING while trips are processed.
     */
    fun onStateChanged(state: EventDetectorState) {}
}
