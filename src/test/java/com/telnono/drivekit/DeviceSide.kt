/*
 * Feeds DriveKit device-side inputs in tests. fix pushes a GPS Location through Robolectric's
 * shadow of the system LocationManager, and activity delivers an ActivityTransitionResult to
 * GmsActivityTransitionReceiver through that receiver's own PendingIntent. Neither keeps state, so
 * calls can come in any order.
 */
package com.telnono.drivekit

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.telnono.drivekit.motion.activity.implementation.GmsActivityTransitionReceiver
import org.robolectric.Shadows.shadowOf

/**
 * Plays the device's part: a GPS fix through Robolectric's location shadow, and the activity
 * transition that Play Services would send.
 */
object DeviceSide {
    /**
     * elapsedRealtimeNanos is read at call time unless given, so a test can set the monotonic
     * clock apart from time.
     */
    fun fix(context: Context, time: Long, latitude: Double, longitude: Double, speed: Float,
            elapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos()) {
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            android.location.Location(GPS_PROVIDER).apply {
                // Altitude, accuracy and bearing stay fixed; only position, speed and the two
                // clocks vary.
                this.latitude = latitude; this.longitude = longitude; altitude = 200.0; accuracy = 5f
                this.speed = speed; bearing = 0f; this.time = time
                this.elapsedRealtimeNanos = elapsedRealtimeNanos
            })
    }

    /** [type] is one of DetectedActivity's constants. */
    fun activity(context: Context, type: Int) {
        val result = Intent()
        // The result goes under the extra key Play Services uses, as one event at the current
        // elapsed time with transition 0, ActivityTransition's enter.
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(listOf(ActivityTransitionEvent(type, 0, SystemClock.elapsedRealtimeNanos()))), result,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"
        )
        GmsActivityTransitionReceiver.createPendingIntent(context).send(context, 0, result)
    }
}
