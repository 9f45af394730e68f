/*
 * Decides whether the user is driving from the speed and motion activity that the trip detector
 * forwards. start subscribes to the trip detector on the serial executor and moves to RUNNING. A
 * location at 12 km/h or more during a trip session then opens a Driving. Low speed or walking
 * schedules a stop four seconds later, which a location above 2 km/h cancels. stop cancels any
 * pending stop, closes the open Driving with SHUTDOWN, unsubscribes and returns to IDLE. A
 * reentrant lock guards state and currentDriving, and listeners receive copies of each Driving.
 */
package com.telnono.drivekit.drivingdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.drivingdetector.model.Driving
import com.telnono.drivekit.drivingdetector.model.DrivingDetectorState
import com.telnono.drivekit.drivingdetector.model.DrivingDetectorState.IDLE
import com.telnono.drivekit.drivingdetector.model.DrivingDetectorState.RUNNING
import com.telnono.drivekit.drivingdetector.model.DrivingStartReason
import com.telnono.drivekit.drivingdetector.model.DrivingStopReason
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.fromMsToKmh
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import java.util.TimerTask
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.component.inject
import org.koin.core.scope.Scope

class DrivingDetectorImpl : DrivingDetector,
    TripDetectorListener,
    ScopedKoinComponent {

    companion object {
        /**
         * A fresh location at or above this speed starts a Driving when none is open.
         */
        private const val HIGH_SPEED_KMH = 12.0
        /**
         * Speeds at or below this schedule a stop while driving; any speed above it cancels a
         * pending stop.
         */
        private const val LOW_SPEED_KMH = 2.0
        /**
         * Locations with a timestamp older than this many milliseconds are ignored.
         */
        private const val LOCATION_MAX_AGE_MS = 5000L
        /**
         * Grace period before a scheduled stop takes effect: a 1 km/h location schedules it, and a
         * 3 km/h location within the next 4000 ms cancels it.
         */
        private const val DELAYED_STOP_MS = 4000L
    }

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    private var currentDriving: Driving? = null
    /**
     * Non-null means a stop is pending; it is cleared by the task itself when it runs, or by
     * cancelDelayedStop.
     */
    private var delayedStopTask: TimerTask? = null

    /**
     * Every use goes through ?., so when this yields null, subscribing does nothing and
     * isTripDetectorActive reports false.
     */
    private val tripDetector by WeakReferenceDelegate(
        scope.get<TripDetector>()
    )

    /**
     * The lock is reentrant because start, stop and onDrivingDetected call the locked state
     * accessors, isDriving and onDrivingStopped while already holding it.
     */
    private val lock: Lock = ReentrantLock()
    /**
     * Signalled after each state change in start and stop.
     */
    private val condition: Condition = lock.newCondition()

    private val serialExecutor: SerialExecutor by inject()

    override val listeners = SubscriptionsBag<DrivingDetectorListener>()

    override var state: DrivingDetectorState = IDLE
        get() = lock.withLock { field }
        set(value) {
            lock.withLock {
                field = value
            }
        }

    /**
     * True only while RUNNING with an open Driving; once onDrivingStopped sets endTime it stays
     * false until a new Driving replaces it.
     */
    override fun isDriving(): Boolean {
        lock.withLock {
            return state == RUNNING
                    && currentDriving != null
                    && currentDriving?.endTime == null
        }
    }

    /**
     * Activity only matters while driving: running or walking schedules a stop stamped with the
     * activity date, keeping an earlier pending stop.
     */
    override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {
        if (state != RUNNING) {
            return
        }

        if (!isDriving()) {
            return
        }

        if (activity.type.oneOf(ActivityType.RUNNING, ActivityType.WALKING)) {
            if (!isDelayedStopPending()) {
                scheduleDelayedStop(activity.date, DrivingStopReason.WALKING)
            }
        }
    }

    override fun onTripStarted(trip: Trip) {}

    override fun onTripStopped(trip: Trip) {}

    override fun onTripNotStarted(trip: Trip) {}

    override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) {}

    override fun onTripLocationUpdated(location: Location, trip: Trip?) {
        if (state != RUNNING) {
            return
        }

        if (location.timestamp.isOlderThan(LOCATION_MAX_AGE_MS)) {
            return
        }

        // Speed arrives in m/s; 4 m/s becomes 14.4 km/h (high), 0.5 m/s becomes 1.8 km/h (low).
        val speed = location.speed.fromMsToKmh()

        val highSpeedDetected = speed >= HIGH_SPEED_KMH
        val lowSpeedDetected = speed <= LOW_SPEED_KMH
        val normalSpeedDetected = speed > LOW_SPEED_KMH

        // Speeds between 2 and 12 km/h neither start nor stop a Driving; they only cancel a
        // pending stop.
        if (isDriving()) {
            if (lowSpeedDetected && !isDelayedStopPending()) {
                scheduleDelayedStop(location.timestamp, DrivingStopReason.SLOWSPEED)
            } else if (normalSpeedDetected && isDelayedStopPending()) {
                cancelDelayedStop()
            }
        } else {
            // Outside a Driving a pending stop has nothing to close, so it is dropped before a
            // high speed can open a new one.
            cancelDelayedStop()
            if (highSpeedDetected) {
                onDrivingDetected(location.timestamp, DrivingStartReason.HIGHSPEED)
            }
        }
    }

    override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) {}
    override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) {}

    private fun notifyDrivingStarted(driving: Driving) {
        // The copy keeps a listener's object unchanged when endTime and stopReason are later set
        // on currentDriving.
        val drivingCopy = driving.copy()
        listeners.forEachListener { listener ->
            listener.onDistractionStarted(drivingCopy)
        }
    }

    private fun notifyDrivingStopped(driving: Driving) {
        val drivingCopy = driving.copy()
        listeners.forEachListener { listener ->
            listener.onDistractionStopped(drivingCopy)
        }
    }

    /**
     * Only an IDLE detector starts; trip callbacks then run on the serial executor.
     */
    override fun start() {
        lock.withLock {
            if (state != IDLE) {
                Log.v("Not starting driving detector because it is already running", tag = LogTag.DRIVING, target = LogTarget.CONSOLE)
                return
            }

            Log.i("Starting driving detector", tag = LogTag.DRIVING)

            tripDetector?.subscribe(this, serialExecutor)

            currentDriving = null
            state = RUNNING
            condition.signalAll()
        }
    }

    /**
     * Opens a Driving only while running, when none is open and the trip detector reports a trip
     * session.
     */
    private fun onDrivingDetected(timestamp: Long, reason: DrivingStartReason) {
        lock.withLock {
            if (state == IDLE) {
                return
            }

            if (isDriving()) {
                return
            }

            if (!isTripDetectorActive()) {
                return
            }

            Log.d("Driving detected at ${timestamp.iso8601} due to $reason", tag = LogTag.DRIVING)

            val driving = Driving(timestamp, reason)
            currentDriving = driving

            notifyDrivingStarted(driving)
        }
    }

    /**
     * Marks the open Driving ended instead of clearing it, so isDriving becomes false while the
     * record stays available.
     */
    private fun onDrivingStopped(timestamp: Long = now(), reason: DrivingStopReason) {
        lock.withLock {
            if (state == IDLE) {
                return
            }

            if (!isDriving()) {
                return
            }

            Log.d("Driving stopped at ${timestamp.iso8601} due to $reason", tag = LogTag.DRIVING)

            currentDriving?.endTime = timestamp
            currentDriving?.stopReason = reason

            notifyDrivingStopped(currentDriving!!)
        }
    }

    /**
     * The stop records the triggering timestamp, not the firing time: low speed at t fires at t +
     * 4000 ms but sets endTime to t.
     */
    private fun scheduleDelayedStop(timestamp: Long, reason: DrivingStopReason) {
        if (isDelayedStopPending()) {
            return
        }

        delayedStopTask = delayedTask(DELAYED_STOP_MS) {
            onDrivingStopped(timestamp, reason)
            delayedStopTask = null
        }
    }

    /**
     * The pending stop is cancelled first so it cannot fire later, and the SHUTDOWN stop runs
     * before state becomes IDLE, because onDrivingStopped returns early on IDLE.
     */
    override fun stop() {
        lock.withLock {
            if (state != RUNNING) {
                Log.v("Not stopping driving detector because it is not running", tag = LogTag.DRIVING, target = LogTarget.CONSOLE)
                return
            }

            Log.i("Stopping driving detector", tag = LogTag.DRIVING)

            cancelDelayedStop()

            onDrivingStopped(reason = DrivingStopReason.SHUTDOWN)

            tripDetector?.unsubscribe(this)

            currentDriving = null
            state = IDLE
            condition.signalAll()
        }
    }

    private fun isDelayedStopPending() = delayedStopTask != null

    private fun isTripDetectorActive(): Boolean {
        return tripDetector?.isInTripSession() ?: false
    }

    private fun cancelDelayedStop() {
        delayedStopTask?.cancel()
        delayedStopTask = null
    }
}
