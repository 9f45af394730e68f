package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.trip.model.Trip

/**
 * Captures one activity update so the same call can be replayed on every registered
 * TripDetectorListener. It holds both values fixed at creation time.
 */
class TripActivityUpdatedNotifier(
    val activity: MotionActivity,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripActivityUpdated(activity, trip)
    }
}
