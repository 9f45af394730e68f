package com.telnono.drivekit.motion.activity.implementation

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.activity.common.MotionActivityManager

/**
 * Motion activity manager used when motion activity recognition is not available on the current platform.
 */
internal open class UnsupportedMotionActivityManager : MotionActivityManager() {
    /**
     * Nothing is registered, so no callbacks ever fire.
     */
    override fun start() = Unit
    override val isMonitoring = false
    /**
     * Only logs; stop has nothing to release because start registers nothing.
     */
    override fun stop() =
        Log.v(
            "Not starting motion activity manager because it's not available on the current platform",
            tag = LogTag.MOTION
        )
    /**
     * Reports true so no permission request is triggered for a feature that cannot run.
     */
    override fun hasActivityPermission(): Boolean = true
}
