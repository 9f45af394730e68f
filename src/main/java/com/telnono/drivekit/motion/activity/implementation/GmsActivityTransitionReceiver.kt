package com.telnono.drivekit.motion.activity.implementation

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.activity.model.MotionActivitySource
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.now

/**
 * Converts Google activity transition broadcasts into MotionActivity values and passes only the
 * newest recent enter event to the callback.
 */
internal class GmsActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any broadcast with another action is ignored, so only intents built by
        // createPendingIntent get through.
        if (intent == null || intent.action != ACTIVITY_TRANSITION_ACTION) return

        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // Activity transitions only report each transition, so we have to convert them to the equivalent MotionActivity.
        // In our case we only care about activities that have started so we ignore events with the 'EXIT' transition type.
        val events = result.transitionEvents
            .filter { it.transitionType != ActivityTransition.ACTIVITY_TRANSITION_EXIT }
            .mapNotNull { event ->
                val activityType = ActivityType.fromGms(event.activityType) ?: return@mapNotNull null
                // The elapsedRealTimeNanos field refers to the time the transition events occurred. We convert these into
                // epoch-based milliseconds. Basically:
                // 1. Find the current epoch in millis and the uptime in millis.
                // 2. Get the epoch start as the difference between these two values. This gives us the device boot time.
                // 3. Add the elapsedRealTimeNanos converted to millis to the device boot time, giving us the epoch value of that event.
                val deviceBootTime = now() - SystemClock.elapsedRealtime()
                // Nanoseconds divided by 1_000_000 give millis; for example a boot time of
                // 1_000_000 ms plus 3_000_000_000 ns gives 1_003_000 ms.
                val eventEpochBased = deviceBootTime + event.elapsedRealTimeNanos / 1_000_000
                // Transition events carry no confidence, so a fixed value of 50 is used.
                MotionActivity(activityType, MotionActivitySource.ACTIVITY_TRANSITION, 50, eventEpochBased)
            }
            // Only events that occurred less than 5 seconds ago are kept.
            .filter { activity -> now() - activity.date < EVENT_MAX_AGE_MILLIS }

        // There can be more than one event but we are only interested in the most recent one.
        val activity = events.maxByOrNull { it.date } ?: return

        // Nothing is delivered when no callback is set; the event is then dropped, not queued.
        callback?.invoke(activity)
    }

    /**
     * The request codes 100 to 103 differ across receivers so their pending intents do not replace
     * each other.
     */
    internal companion object {
        const val ACTIVITY_TRANSITION_ACTION: String =
            "GmsActivityTransitionReceiver.ACTIVITY_TRANSITION"
        const val REQUEST_CODE = 101

        /** How late from now is the oldest event we will consider */
        const val EVENT_MAX_AGE_MILLIS = 5_000L

        /**
         * Shared by every receiver instance, since the system creates a new instance for each
         * broadcast.
         */
        var callback: ((MotionActivity) -> Unit)? = null

        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, GmsActivityTransitionReceiver::class.java)
            // Lets the broadcast reach the app even when its package is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.action = ACTIVITY_TRANSITION_ACTION
            return PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent, DeviceCapabilities.pendingIntentFlags()
            )
        }
    }
}
