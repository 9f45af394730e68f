package com.telnono.drivekit.motion.sensor

import com.telnono.octokit.observers.ListenedBy

/**
 * Sensor that reports motions to registered MotionListener instances.
 */
interface MotionSensor : ListenedBy<MotionListener> {
    fun setState(state: MotionState)
    fun start()
    fun stop()
    fun isRunning(): Boolean
    fun getState(): MotionState
}
