package com.telnono.drivekit.eventdetector

import com.telnono.drivekit.eventdetector.model.EventDetectorState
import com.telnono.octokit.observers.ListenedBy

/**
 * Detects crashes and driving events from the motions recorded during trips.
 */
interface EventDetector : ListenedBy<EventDetectorListener> {

    /**
     * See EventDetectorState for what each value means.
     */
    val state: EventDetectorState

    fun start()

    fun stop()
}
