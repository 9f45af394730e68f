package com.telnono.drivekit.distractions.detectors

import com.telnono.drivekit.distractions.model.Distraction

/**
 * Interface for listening to events related to the distractions.
 */
interface DistractionListener {

    /**
     * Called when a new distraction starts.
     *
     * @param distraction the started distraction
     */
    fun onDistractionStarted(distraction: Distraction) {}

    /**
     * Called when an on-going distraction stops.
     *
     * @param distraction the stopped distraction
     */
    fun onDistractionStopped(distraction: Distraction) {}

    /**
     * Called when an on-going distraction updates.
     *
     * @param distraction the updated distraction
     */
    fun onDistractionUpdated(distraction: Distraction) {}
}
