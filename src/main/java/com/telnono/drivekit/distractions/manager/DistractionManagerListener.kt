package com.telnono.drivekit.distractions.manager

import com.telnono.drivekit.distractions.model.Distraction

/**
 * Every callback has an empty default body, so an implementer only overrides the events it
 * handles.
 */
public interface DistractionManagerListener {
    /**
     * notify when a distraction started.
     */
    public fun onDistractionManagerBegin(distraction: Distraction) { }

    /**
     * notify when a distraction ended.
     */
    public fun onDistractionManagerEnd(distraction: Distraction) { }

    /**
     * notify when a distraction was discarded.
     */
    public fun onDistractionManagerDiscarded(distraction: Distraction) { }
}
