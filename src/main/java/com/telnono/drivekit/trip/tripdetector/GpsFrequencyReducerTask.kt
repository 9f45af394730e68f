package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import java.util.TimerTask

/**
 * Executed when the countdown to reduce the GPS frequency has expired
 */
internal fun GpsFrequencyReducerTask(seconds: Long,
									 detector: TripDetector): (delayedTask: TimerTask) -> Unit {
	return {
		Log.d("Countdown to reduce GPS frequency expired ($seconds seconds)", tag = LogTag.TRIP)
		// Clears the stored stop task before slowing GPS, so no expired task stays registered as
		// pending.
		detector.countdownTask = null
		// After the countdown GPS sampling drops to the SLOW frequency.
		detector.locationManager.applyFrequency(LocationFrequency.SLOW)
	}
}
