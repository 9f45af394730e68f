/*
 * Holds one detected activity with its source, confidence and timestamp, which defaults to the
 * creation time.
 */
package com.telnono.drivekit.motion.activity.model

import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.octokit.extensions.iso8601

/**
 * As a data class, equality compares all four fields, including date.
 */
data class MotionActivity(
    val type: ActivityType,
    val source: MotionActivitySource,
    val confidence: Int,
    val date: Long = now()
) {
    /**
     * Prints date as ISO 8601 rather than raw millis.
     */
    override fun toString(): String =
        "MotionActivity(type=$type, source=$source, confidence=$confidence, date=${date.iso8601})"

    companion object {
        /**
         * Fallback with unknown type and source, zero confidence and the distant-past date.
         */
        val EMPTY = MotionActivity(
            ActivityType.UNKNOWN,
            MotionActivitySource.UNKNOWN,
            0,
            Long.DISTANT_PAST
        )
    }
}
