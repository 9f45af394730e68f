package com.telnono.drivekit.motion.activity.model

/**
 * Which platform feed reported an activity.
 */
enum class MotionActivitySource {
    ACTIVITY_TRANSITION,
    ACTIVITY_UPDATE,
    /**
     * Neither of the two feeds above reported the activity.
     */
    UNKNOWN
}
