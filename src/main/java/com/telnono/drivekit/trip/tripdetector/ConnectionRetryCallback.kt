package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.octokit.common.oneOf
import java.util.concurrent.TimeUnit

internal fun ConnectionRetryCallback(attempt: Int,
									 maxAttemps: Int,
									 detector: TripDetector): (Result<Any>) -> Unit {
	// The next connect attempt is scheduled after every result, whether it failed or succeeded.
	return { result ->
		if (attempt == maxAttemps) {
			// On the last attempt, a failure while a trip is possible, running or possibly
			// stopping checks for a stop.
			if (result.exceptionOrNull() != null && detector.tripState.state.oneOf(
					TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP
				)) {
				detector.checkStop(TripEvent.DEVICE_UNAVAILABLE)
			}
			// The connected device is cleared on the last attempt.
			detector.connectedDevice = null
		}
		// A 100 ms delay; converting milliseconds to milliseconds leaves it unchanged.
		val delay = TimeUnit.MILLISECONDS.toMillis(100)
		detector.scheduleConnect(attempt + 1, maxAttemps, delay)
	}
}
