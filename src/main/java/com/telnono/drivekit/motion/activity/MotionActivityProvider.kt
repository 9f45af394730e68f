/*
 * Contract for a source of motion activity updates that listeners subscribe to. Monitoring is
 * started and stopped explicitly, the source exposes its current state and activity, and a
 * permission request reports back asynchronously through a Result callback.
 */
package com.telnono.drivekit.motion.activity

import androidx.appcompat.app.AppCompatActivity
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.octokit.observers.ListenedBy

interface MotionActivityProvider : ListenedBy<ActivityListener> {

    val state: MotionState

    val isMonitoring: Boolean

    val currentActivity: MotionActivity

    fun start()

    fun stop()

    fun requestPermission(
        activity: AppCompatActivity,
        completion: (rawResult: Result<Unit>) -> Unit
    )

    /**
     * Checks if the activity recognition permission has been granted to the application
     */
    fun hasActivityPermission(): Boolean
}
