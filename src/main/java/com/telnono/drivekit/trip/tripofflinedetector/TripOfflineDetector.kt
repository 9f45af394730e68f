/*
 * Watches motion activity on a serial executor and keeps at most one open offline trip in memory.
 * start() first restores the last stored offline trip still in TRIP status, then subscribes. Each
 * activity either opens a trip, when none is open and no online trip is in progress, or closes the
 * open one. Opening inserts the trip and notifies listeners. Closing writes the end time and
 * FINISHED status, then clears the in-memory trip and notifies.
 */
package com.telnono.drivekit.trip.tripofflinedetector

import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.component.inject

/**
 * Records OFFLINE trips from the motion activity while no online trip is open: an automotive
 * activity opens a trip, walking or standing still closes it.
 */
class TripOfflineDetector : ListenedBy<TripOfflineDetectorListener>, ScopedKoinComponent, ActivityListener {

    override val listeners = SubscriptionsBag<TripOfflineDetectorListener>()

    private val activityProvider: Lazy<MotionActivityProvider> = inject()
    private val tripRepository: Lazy<TripRepository> = inject()
    private val helper: Lazy<OfflineTripDetectorHelper> = inject()
    private val executor: SerialExecutor by inject()

    var isRunning = false
        private set
    var ongoingTrip: Trip? = null
        private set

    fun start() {
        // Repeated start calls do nothing, so the detector never subscribes twice.
        if (isRunning) return
        isRunning = true
        // Restoring a trip left in TRIP status lets the next walking or stationary activity close
        // it, instead of an automotive one opening a second trip.
        ongoingTrip = tripRepository.value.getTripsByType(ConnectivityState.OFFLINE)
            .lastOrNull { it.status == TripStatus.TRIP }
        activityProvider.value.subscribe(this, executor)
        Log.d("Offline trip detector started", tag = LogTag.TRIP)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        activityProvider.value.unsubscribe(this)
        Log.d("Offline trip detector stopped", tag = LogTag.TRIP)
    }

    fun stopDetector() = stop()

    private fun isOnlineTripOngoing(): Boolean =
        tripRepository.value.getLastTripByType(ConnectivityState.ONLINE)?.status
            ?.let { it == TripStatus.POSSIBLE_START || it == TripStatus.TRIP || it == TripStatus.POSSIBLE_STOP } == true

    override fun onActivityChanged(activity: MotionActivity) {
        // Activities delivered after stop() are ignored.
        if (!isRunning) return
        val trip = ongoingTrip
        if (trip == null) {
            if (!helper.value.isTripBegin(activity) || isOnlineTripOngoing()) return
            // The repository's returned trip is kept, not the one built here, so later updates use
            // the stored id.
            val stored = tripRepository.value.insertTrip(helper.value.newTrip(activity))
            ongoingTrip = stored
            listeners.forEachListener { it.onTripOfflineDetectorBegin(stored) }
        } else if (helper.value.isTripEnd(activity)) {
            val finished = helper.value.finishedTrip(trip, activity)
            // A trip without an id is not updated in storage, but it is still cleared and reported
            // as ended.
            finished.id?.let {
                tripRepository.value.setTripParent(it, finished.endTime)
                tripRepository.value.setTripStatus(it, TripStatus.FINISHED)
            }
            ongoingTrip = null
            listeners.forEachListener { it.onTripOfflineDetectorEnd(finished) }
        }
    }
}
