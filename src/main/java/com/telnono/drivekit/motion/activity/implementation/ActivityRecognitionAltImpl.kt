/*
 * Drives Huawei activity identification under the lock and state inherited from
 * MotionActivityManager. start moves from IDLE to RUNNING: it points both receivers' callbacks at
 * onActivityChanged, then registers conversion and periodic identification updates through
 * PendingIntents. stop undoes these steps in reverse order and returns to IDLE. Each change
 * signals condition so waiting threads see the new state, and a call in the wrong state only logs
 * to Logcat.
 */
package com.telnono.drivekit.motion.activity.implementation

import android.content.Context
import com.huawei.hms.location.ActivityConversionInfo
import com.huawei.hms.location.ActivityConversionRequest
import com.huawei.hms.location.ActivityIdentification
import com.huawei.hms.location.ActivityIdentificationData
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.MotionState
import com.telnono.drivekit.motion.activity.common.MotionActivityManager
import kotlin.concurrent.withLock
import org.koin.core.component.get

/**
 * Activity recognition through Huawei Mobile Services, for devices without Play Services:
 * conversions and identifications reach HmsActivityConversionReceiver and
 * HmsActivityIdentificationReceiver, whose activities become the current one.
 */
internal class ActivityRecognitionAltImpl : MotionActivityManager() {

    /**
     * Lazy, so the Huawei service is first fetched when start runs.
     */
    private val service by lazy { ActivityIdentification.getService(get<Context>()) }

    override val isMonitoring: Boolean
        get() = state == MotionState.RUNNING

    override fun start() {
        lock.withLock {
            // The state is checked and changed under lock, so two concurrent starts register only
            // once.
            if (state != MotionState.IDLE) {
                Log.v("Not starting motion activity manager because it's already started", tag = LogTag.MOTION, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Starting motion activity manager", tag = LogTag.MOTION)
            // The callbacks are set before registering, so an update delivered right after
            // registration already has a handler.
            HmsActivityConversionReceiver.callback = ::onActivityChanged
            HmsActivityIdentificationReceiver.callback = ::onActivityChanged
            val context = get<Context>()
            try {
                // Requests one enter conversion per activity in CONVERSION_ACTIVITIES; exits are
                // not requested.
                val request = ActivityConversionRequest(CONVERSION_ACTIVITIES.map {
                    ActivityConversionInfo(it, ActivityConversionInfo.ENTER_ACTIVITY_CONVERSION)
                })
                service.createActivityConversionUpdates(request, HmsActivityConversionReceiver.createPendingIntent(context))
                service.createActivityIdentificationUpdates(DETECTION_INTERVAL_MILLIS, HmsActivityIdentificationReceiver.createPendingIntent(context))
            } catch (e: Throwable) {
                // A failure is logged, not rethrown, and state still becomes RUNNING below, so
                // stop will attempt the removal.
                Log.e("Activity identification could not be requested", throwable = e, tag = LogTag.MOTION)
            }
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
                service.deleteActivityConversionUpdates(HmsActivityConversionReceiver.createPendingIntent(context))
                service.deleteActivityIdentificationUpdates(HmsActivityIdentificationReceiver.createPendingIntent(context))
            } catch (e: Throwable) {
                Log.e("Activity identification could not be removed", throwable = e, tag = LogTag.MOTION)
            }
            // The callbacks are cleared only after removal is requested, the reverse of the order
            // start used.
            HmsActivityConversionReceiver.callback = null
            HmsActivityIdentificationReceiver.callback = null
            state = MotionState.IDLE
            condition.signalAll()
        }
    }

    companion object {
        /**
         * Time between identification updates: 10_000 ms is 10 seconds.
         */
        private const val DETECTION_INTERVAL_MILLIS = 10_000L
        private val CONVERSION_ACTIVITIES = listOf(
            ActivityIdentificationData.VEHICLE, ActivityIdentificationData.BIKE, ActivityIdentificationData.WALKING,
            ActivityIdentificationData.RUNNING, ActivityIdentificationData.STILL
        )
    }
}
