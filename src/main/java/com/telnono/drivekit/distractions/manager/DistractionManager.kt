package com.telnono.drivekit.distractions.manager

import com.telnono.octokit.observers.ListenedBy

/**
 * Listeners subscribed here receive copies of distractions as detection begins, ends or is
 * discarded.
 */
public interface DistractionManager : ListenedBy<DistractionManagerListener> {
    /**
     * Starts this distraction manager: while running distractions will be detected and notified
     */
    public fun startMonitoring()
    /**
     * Stops this distraction manager: while stopped distraction won't be detected
     */
    public fun stopMonitoring()

    /**
     * Reads are taken under the implementation's lock, so the value is current but may change
     * right after it is returned.
     */
    public val state: DistractionState
    /**
     * Stops distractions for a trip that has been resumed forcing its end time to occur at the specified time
     */
    public fun stopForResumedTrip(tripId: Long, endTime: Long)

}
