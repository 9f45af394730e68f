package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState

/**
 * Captures one state-machine transition, state and event, so it can be replayed on each
 * TripDetectorListener.
 */
class TripStateMachineUpdatedNotifier(
    val tripState: TripState,
    val tripEvent: TripEvent
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripStateMachineUpdated(tripState, tripEvent)
    }
}
