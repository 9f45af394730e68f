package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import java.util.TimerTask

/**
 * The delayed task that will be invoked after [seconds] are expired.
 *
 * If the trip is still in [TripState.POSSIBLE_START], it dispatches [TripEvent.START_FAILURE].
 */
internal fun StartWindowTimerTask(seconds: Long,
								  detector: TripDetector): (delayedTask: TimerTask) -> Unit {
	return {
		try {
			val tripState = TripState.POSSIBLE_START
			Log.d("Countdown to cancel '$tripState' window expired ($seconds seconds)", tag = LogTag.TRIP)
			detector.currentTrip?.apply {
				// START_FAILURE is sent only while a current trip exists and the state is still
				// POSSIBLE_START.
				if (detector.tripState.state == tripState) {
					Log.d("Not starting trip $remoteId because state is '${detector.tripState.state}' but its time window expired", tag = LogTag.TRIP)
					detector.checkStop(TripEvent.START_FAILURE)
				}
			}
		} finally {
			detector.setStartWindowTask(null)
		}
	}
}
