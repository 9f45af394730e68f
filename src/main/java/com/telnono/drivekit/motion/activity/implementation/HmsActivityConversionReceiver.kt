package com.telnono.drivekit.motion.activity.implementation

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.huawei.hms.location.ActivityConversionResponse
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.activity.model.MotionActivitySource
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.now

/**
 * Huawei counterpart of the Google transition receiver, with the same enter-only,
 * newest-recent-event rule.
 */
internal class HmsActivityConversionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTIVITY_CONVERSION_ACTION) return

        // As on the Google path, a null result is ignored.
        val responseData = ActivityConversionResponse.getDataFromIntent(intent) ?: return
        // Activity transitions only report each transition, so we have to convert them to the equivalent MotionActivity.
        // In our case we only care about activities that have started so we ignore events with the 'EXIT' conversion type (1).
        val events = responseData.activityConversionDatas
            .filter { it.conversionType != 1 }
            .mapNotNull { event ->
                val activityType = ActivityType.fromHms(event.activityType) ?: return@mapNotNull null
                // Boot time is recomputed per event, so the events in one batch may differ
                // slightly in their base.
                val deviceBootTime = now() - SystemClock.elapsedRealtime()
                // The reboot time is treated as nanoseconds and divided down to millis.
                val eventEpochBased = deviceBootTime + event.elapsedTimeFromReboot / 1_000_000
                // Source is ACTIVITY_TRANSITION, the same as Google transitions, with the same
                // fixed confidence of 50.
                MotionActivity(activityType, MotionActivitySource.ACTIVITY_TRANSITION, 50, eventEpochBased)
            }
            // Only events that occurred less than 5 seconds ago are kept.
            .filter { activity -> now() - activity.date < EVENT_MAX_AGE_MILLIS }

        // There can be more than one event but we are only interested in the most recent one.
        val activity = events.maxByOrNull { it.date } ?: return

        // Only a single activity is delivered per broadcast, even when several events pass the
        // filters.
        callback?.invoke(activity)
    }

    internal companion object {
        const val ACTIVITY_CONVERSION_ACTION: String =
            "HmsActivityConversionReceiver.ACTIVITY_CONVERSION"
        const val REQUEST_CODE = 103
        /**
         * Events whose age is 5_000 ms or more are dropped.
         */
        const val EVENT_MAX_AGE_MILLIS = 5_000L

        var callback: ((MotionActivity) -> Unit)? = null

        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, HmsActivityConversionReceiver::class.java)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.action = ACTIVITY_CONVERSION_ACTION
            return PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent, DeviceCapabilities.pendingIntentFlags()
            )
        }
    }
}
