package com.telnono.drivekit.distractions.detectors

import com.telnono.drivekit.distractions.model.Distraction

/**
 * Interface for listening to events related to the distractions.
 */
interface DistractionListener {

    /**
     * Called when a distraction that began is dropped without being stored, e.g. a handling too
     * short to count.
     *
     * @param distraction the discarded distraction
     */
    fun onDistractionDiscarded(distraction: Distraction) {}

    /**
     * Called when an on-going distraction stops.
     *
     * @param distraction the stopped distraction
     */
    fun onDistractionStopped(distraction: Distraction) {}

    /**
     * Called when a new distraction begins.
     *
     * @param distraction the distraction that began
     */
    fun onDistractionBegin(distraction: Distraction) {}
}
