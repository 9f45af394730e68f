package com.telnono.drivekit.distractions.model

import com.telnono.octokit.common.TimeIdentifiable

/**
 * This class represents a Driving distraction event detection during the trip
 */


public data class Distraction(
    val id: Long? = null,
    val type: DistractionType,
    val duration: Long? = null,
    override val timestamp: Long
): TimeIdentifiable {
    /**
     * Null while duration is unknown; otherwise the end is start plus duration, e.g. timestamp
     * 1000 with duration 250 gives 2000... 1250.
     */
    val endTime: Long? get() = duration?.let { it + timestamp }
}
