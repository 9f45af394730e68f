package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.trip.model.TripEvent
import java.util.TimerTask

/**
 * The delayed task that will be invoked after [seconds] are expired.
 *
 * It clears the idle timer and then dispatches [event] to check the trip stop.
 */
internal fun IdleTimerTask(seconds: Long, event: TripEvent, detector: TripDetector): (delayedTask: TimerTask) -> Unit = {
	Log.d("Countdown to idle timer expired ($seconds seconds): checking trip stop due to '$event'", tag = LogTag.TRIP)
	detector.setIdleTimerTask(null)
	detector.checkStop(event)
}
