package com.telnono.drivekit.motion.sensor

import com.telnono.drivekit.motion.sensor.model.Motion

/** Receives motions from a [MotionSensor]. */
interface MotionListener {
    /**
     * Called with the reported motions.
     *
     * @param motions reported [Motion]s
     */
    fun onMotionsDetected(motions: List<Motion>) {
        // Default does nothing
    }
}
