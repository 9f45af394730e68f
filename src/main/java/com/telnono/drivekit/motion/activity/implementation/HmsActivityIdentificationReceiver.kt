/*
 * Turns Huawei activity identification broadcasts into MotionActivity values and hands them to the
 * shared callback. createPendingIntent builds the broadcast PendingIntent aimed at this receiver
 * with the matching action. onReceive checks that action and takes only the most likely activity
 * if it beats the confidence floor. It then rebases that activity's time onto the epoch and
 * invokes callback if one is set.
 */
package com.telnono.drivekit.motion.activity.implementation

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.huawei.hms.location.ActivityIdentificationResponse
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.activity.model.MotionActivitySource
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.now

internal class HmsActivityIdentificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTIVITY_IDENTIFICATION_ACTION) return

        val responseData = ActivityIdentificationResponse.getDataFromIntent(intent) ?: return
        val activity = responseData.mostActivityIdentification
        // The comparison is strict, so a possibility of exactly 20 is dropped.
        if (activity.possibility > MIN_CONFIDENCE) {
            val activityType = ActivityType.fromHms(activity.identificationActivity) ?: return
            // Boot time in epoch milliseconds is now minus uptime; for example, now 1,000,000 and
            // uptime 400,000 give 600,000.
            val deviceBootTime = now() - SystemClock.elapsedRealtime()
            val eventEpochBased = deviceBootTime + responseData.elapsedTimeFromReboot
            callback?.invoke(
                MotionActivity(
                    activityType,
                    MotionActivitySource.ACTIVITY_UPDATE,
                    activity.possibility,
                    eventEpochBased
                )
            )
        }
    }

    internal companion object {
        const val ACTIVITY_IDENTIFICATION_ACTION: String =
            "HmsActivityIdentificationReceiver.ACTIVITY_IDENTIFICATION"
        /**
         * This differs from the other receivers' codes (100, 101, 103), so each PendingIntent
         * stays distinct.
         */
        const val REQUEST_CODE = 102
        const val MIN_CONFIDENCE = 20

        /**
         * This callback is static and shared by every instance; while it is null, results are
         * dropped without notice.
         */
        var callback: ((MotionActivity) -> Unit)? = null

        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, HmsActivityIdentificationReceiver::class.java)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.action = ACTIVITY_IDENTIFICATION_ACTION
            return PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent, DeviceCapabilities.pendingIntentFlags()
            )
        }
    }
}
