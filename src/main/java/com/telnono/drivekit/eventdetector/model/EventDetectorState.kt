package com.telnono.drivekit.eventdetector.model

/**
 * DETECTING is held while pending trips are processed; RUNNING waits for the next run.
 */
enum class EventDetectorState {
    IDLE,
    RUNNING,
    DETECTING
}
