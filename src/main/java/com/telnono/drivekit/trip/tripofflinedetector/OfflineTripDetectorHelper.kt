/*
 * Decides from a motion activity whether an offline trip begins or ends, and builds the trip
 * records for both moments. TripOfflineDetector asks isTripBegin while no trip is open and
 * isTripEnd while one is, then stores what newTrip or finishedTrip returns.
 */
package com.telnono.drivekit.trip.tripofflinedetector

import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.DriveMode
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripStatus

/**
 * Rules of the offline trip detector: which activities open and close an offline trip, and the
 * trip records it writes.
 */
class OfflineTripDetectorHelper(val minConfidence: Int = MIN_CONFIDENCE) {

    companion object {
        /**
         * The threshold is inclusive: a confidence of 50 passes, 49 does not.
         */
        const val MIN_CONFIDENCE = 50
    }

    fun isTripBegin(activity: MotionActivity): Boolean =
        activity.type == ActivityType.AUTOMOTIVE && activity.confidence >= minConfidence

    fun isTripEnd(activity: MotionActivity): Boolean =
        activity.confidence >= minConfidence &&
            (activity.type == ActivityType.WALKING || activity.type == ActivityType.RUNNING ||
                activity.type == ActivityType.STATIONARY)

    fun newTrip(activity: MotionActivity): Trip =
        Trip(startTime = activity.date, type = ConnectivityState.OFFLINE, mode = DriveMode.SENSOR, status = TripStatus.TRIP)

    /**
     * endTime is never before startTime; an activity dated earlier than the start gives a
     * zero-length trip.
     */
    fun finishedTrip(trip: Trip, activity: MotionActivity): Trip =
        trip.copy(endTime = maxOf(activity.date, trip.startTime), status = TripStatus.FINISHED)
}
