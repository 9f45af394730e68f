package com.telnono.drivekit.motion.activity.implementation

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.activity.model.MotionActivitySource
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.now

/**
 * Converts Google activity recognition updates into MotionActivity values, using only the most
 * probable activity.
 */
internal class GmsActivityUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTIVITY_UPDATE_ACTION) return

        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        val mostProbableActivity = result.mostProbableActivity
        // The check is strict, so a confidence of exactly 20 is dropped.
        if (mostProbableActivity.confidence > MIN_CONFIDENCE) {
            // Map the GMS activity type to our own ActivityType.
            val activityType = ActivityType.fromGms(mostProbableActivity.type) ?: return

            // The elapsedRealtimeMillis field refers to the time when the activity recognition occurred. We convert these into
            // epoch-based milliseconds. Basically:
            // 1. Find the current epoch in millis and the uptime in millis.
            // 2. Get the epoch start as the difference between these two values. This gives us the device boot time.
            // 3. Add the elapsedRealTimeMillis to the device boot time, giving us the epoch value of that event.
            val deviceBootTime = now() - SystemClock.elapsedRealtime()
            // Unlike the transition receiver, this value is already in millis, so it is added
            // without division.
            val eventEpochBased = deviceBootTime + result.elapsedRealtimeMillis
            // No age filter is applied here, unlike the transition receivers.
            callback?.invoke(
                MotionActivity(
                    activityType,
                    MotionActivitySource.ACTIVITY_UPDATE,
                    mostProbableActivity.confidence,
                    eventEpochBased
                )
            )
        }
    }

    internal companion object {
        const val ACTIVITY_UPDATE_ACTION: String =
            "GmsActivityUpdateReceiver.ACTIVITY_UPDATE"
        const val REQUEST_CODE = 100
        /**
         * Confidence threshold on the 0 to 100 scale; values must be above it.
         */
        const val MIN_CONFIDENCE = 20

        /**
         * Set by the owner of the receiver and shared by every instance; with it null, updates are
         * dropped.
         */
        var callback: ((MotionActivity) -> Unit)? = null

        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, GmsActivityUpdateReceiver::class.java)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.action = ACTIVITY_UPDATE_ACTION
            return PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent, DeviceCapabilities.pendingIntentFlags()
            )
        }
    }
}
