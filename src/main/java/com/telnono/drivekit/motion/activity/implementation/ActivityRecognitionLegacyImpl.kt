/*
 * Drives Google Play Services activity recognition under the lock and state inherited from
 * MotionActivityManager. start moves from IDLE to RUNNING by pointing both receivers' callbacks at
 * onActivityChanged, then registering the enter transitions from transitionRequest plus periodic
 * updates, each through a PendingIntent. stop removes both registrations, clears the callbacks and
 * returns to IDLE. Each change signals condition for waiting threads, and a call in the wrong
 * state only logs to Logcat.
 */
package com.telnono.drivekit.motion.activity.implementation

import android.content.Context
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.MotionState
import com.telnono.drivekit.motion.activity.common.MotionActivityManager
import kotlin.concurrent.withLock
import org.koin.core.component.get

/**
 * Activity recognition through Google Play Services: transitions and periodic updates reach
 * GmsActivityTransitionReceiver and GmsActivityUpdateReceiver, whose activities become the current
 * one.
 */
internal class ActivityRecognitionLegacyImpl : MotionActivityManager() {

    /**
     * Lazy, so the Play Services client is first built when start runs, using the Koin Context.
     */
    private val client by lazy { ActivityRecognition.getClient(get<Context>()) }

    override val isMonitoring: Boolean
        get() = state == MotionState.RUNNING

    override fun start() {
        lock.withLock {
            // The state is checked and changed under lock, so concurrent starts register only
            // once.
            if (state != MotionState.IDLE) {
                Log.v("Not starting motion activity manager because it's already started", tag = LogTag.MOTION, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Starting motion activity manager", tag = LogTag.MOTION)
            // The callbacks are set before registering, so an update delivered right after
            // registration already has a handler.
            GmsActivityTransitionReceiver.callback = ::onActivityChanged
            GmsActivityUpdateReceiver.callback = ::onActivityChanged
            val context = get<Context>()
            try {
                // Both requests return Tasks that can fail asynchronously, so those failures reach
                // the listeners. The catch below only sees exceptions thrown during the calls
                // themselves.
                client.requestActivityTransitionUpdates(transitionRequest(), GmsActivityTransitionReceiver.createPendingIntent(context))
                    .addOnFailureListener { Log.e("Activity transition updates could not be requested", throwable = it, tag = LogTag.MOTION) }
                client.requestActivityUpdates(DETECTION_INTERVAL_MILLIS, GmsActivityUpdateReceiver.createPendingIntent(context))
                    .addOnFailureListener { Log.e("Activity updates could not be requested", throwable = it, tag = LogTag.MOTION) }
            } catch (e: Throwable) {
                Log.e("Activity recognition could not be requested", throwable = e, tag = LogTag.MOTION)
            }
            // State is set even when a request failed, so stop will still attempt the removal.
            state = MotionState.RUNNING
            condition.signalAll()
        }
    }

    override fun stop() {
        lock.withLock {
            if (state != MotionState.RUNNING) {
                Log.v("Not stopping motion activity manager because it's not running", tag = LogTag.MOTION, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Stopping motion activity manager", tag = LogTag.MOTION)
            val context = get<Context>()
            try {
                // The PendingIntents are rebuilt through the same createPendingIntent calls that
                // start registered.
                client.removeActivityTransitionUpdates(GmsActivityTransitionReceiver.createPendingIntent(context))
                client.removeActivityUpdates(GmsActivityUpdateReceiver.createPendingIntent(context))
            } catch (e: Throwable) {
                Log.e("Activity recognition could not be removed", throwable = e, tag = LogTag.MOTION)
            }
            // The callbacks are cleared only after removal is requested, the reverse of the order
            // start used.
            GmsActivityTransitionReceiver.callback = null
            GmsActivityUpdateReceiver.callback = null
            state = MotionState.IDLE
            condition.signalAll()
        }
    }

    /**
     * Entering any of the activities ActivityType knows; exits are not reported.
     */
    private fun transitionRequest() = ActivityTransitionRequest(
        TRANSITION_ACTIVITIES.map {
            // Builds one enter transition for each entry of TRANSITION_ACTIVITIES, five in all.
            ActivityTransition.Builder()
                .setActivityType(it)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        }
    )

    companion object {
        // Time between periodic updates: 10_000 ms is 10 seconds.
        private const val DETECTION_INTERVAL_MILLIS = 10_000L
        private val TRANSITION_ACTIVITIES = listOf(
            DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.WALKING,
            DetectedActivity.RUNNING, DetectedActivity.STILL
        )
    }
}
