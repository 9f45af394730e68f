/*
 * Motion sensor with start/stop control and a settable state, notifying MotionListeners.
 */
package com.telnono.drivekit.motion.sensor

import com.telnono.octokit.observers.ListenedBy

interface MotionSensor : ListenedBy<MotionListener> {
    var state: MotionState
    fun start()
    fun stop()
    fun isRunning(): Boolean
}
