/*
 * Drives the legacy activity-recognition implementation under Robolectric. Play Services
 * transition results are packed into an intent and sent through the receiver's pending intent. A
 * listener on a direct executor collects each MotionActivity the manager emits. setUp starts the
 * manager before every test and tearDown stops it. Each transitions call idles the main looper, so
 * the broadcast has been handled before the test asserts.
 */
package com.telnono.drivekit.motion

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.telnono.drivekit.DriveKitTestScope
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionLegacyImpl
import com.telnono.drivekit.motion.activity.implementation.GmsActivityTransitionReceiver
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.activity.model.MotionActivitySource
import com.telnono.octokit.common.now
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityRecognitionTest {

    private val context = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<MotionActivity>()
    /**
     * Lazy, so it is built only after setUp has loaded the DriveKit scope.
     */
    private val manager by lazy { ActivityRecognitionLegacyImpl() }

    @Before
    fun setUp() {
        DriveKitTestScope.load { }
        // Moves the Robolectric clock a minute on and runs what is due, which also leaves room for
        // event times dated seconds before elapsedRealtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        manager.subscribe(object : ActivityListener {
            override fun onActivityChanged(activity: MotionActivity) { activities += activity }
        }, Executor { it.run() })
        manager.start()
    }

    @After
    fun tearDown() = manager.stop()

    /**
     * Event time is elapsed realtime in nanoseconds, so 1_000 ms ago lies 1_000_000_000 ns before
     * now; the transition is ENTER unless one is passed.
     */
    private fun enter(type: Int, agoMillis: Long, transition: Int = ActivityTransition.ACTIVITY_TRANSITION_ENTER) =
        ActivityTransitionEvent(type, transition, SystemClock.elapsedRealtimeNanos() - agoMillis * 1_000_000)

    /** What Play Services sends: the transitions in the extra of the receiver's pending intent. */
    private fun transitions(vararg events: ActivityTransitionEvent) {
        val result = Intent()
        // The extra name is the one ActivityTransitionResult is read back from, so the receiver
        // can extract the event list.
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(events.toList()), result, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"
        )
        // The filled-in intent supplies the extra; idling the main looper then delivers the
        // broadcast.
        GmsActivityTransitionReceiver.createPendingIntent(context).send(context, 0, result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `an activity transition from Play Services reaches the listeners`() {
        transitions(enter(DetectedActivity.IN_VEHICLE, 1_000))
        val activity = activities.single()
        assertEquals(ActivityType.AUTOMOTIVE to MotionActivitySource.ACTIVITY_TRANSITION, activity.type to activity.source)
        // The elapsed-time stamp is turned into wall-clock time: an event 1 s back must land
        // between 2 s and 0.5 s before now.
        assertTrue(activity.date in now() - 2_000..now() - 500)
        assertEquals(activity, manager.currentActivity)
    }

    @Test
    fun `only the newest recent entered activity counts, and never an older one than the current`() {
        // In this batch STILL and WALKING are older and IN_VEHICLE is an exit, so only the
        // ON_BICYCLE entry, 1 s back, is emitted.
        transitions(
            enter(DetectedActivity.STILL, 8_000),
            enter(DetectedActivity.WALKING, 3_000),
            enter(DetectedActivity.IN_VEHICLE, 2_000, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
            enter(DetectedActivity.ON_BICYCLE, 1_000),
        )
        // RUNNING, entered 4 s back, is older than the current cycling activity, so nothing is
        // emitted.
        transitions(enter(DetectedActivity.RUNNING, 4_000))
        assertEquals(listOf(ActivityType.CYCLING), activities.map { it.type })
        // Once stopped, a newer transition is neither delivered nor taken as current; tearDown
        // then calls stop a second time on the stopped manager.
        manager.stop()
        transitions(enter(DetectedActivity.IN_VEHICLE, 0))
        assertEquals(ActivityType.CYCLING, manager.currentActivity.type)
    }
}
