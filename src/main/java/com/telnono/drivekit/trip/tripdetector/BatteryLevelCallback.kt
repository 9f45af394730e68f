package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag

/**
 * Builds the battery-level result handler: it stores the level on the current trip only when that
 * trip already has a level and belongs to this device.
 */
internal fun BatteryLevelCallback(device: DeviceInfo,
								  onDone: (() -> Unit)?,
								  detector: TripDetector): (Result<Int>) -> Unit {
	return { result ->
		result.onFailure { t ->
			Log.e("Failed to read battery level of device ($device)", throwable = t, tag = LogTag.TRIP)
			onDone?.invoke()
		}
		result.onSuccess { level ->
			val trip = detector.currentTrip
			// A trip with no id or no stored level, or one from another device, is left untouched.
			if (trip?.id != null && trip.deviceBatteryLevel != null && device.deviceId == trip.deviceId) {
				try {
					detector.tripsRepository.setDeviceBatteryLevel(id = trip.id!!, batteryLevel = level)
				} catch (t: Throwable) {
					Log.e("Failed to set device battery level ($level) to trip ${trip.remoteId}", throwable = t, tag = LogTag.TRIP)
				}
			}
			onDone?.invoke()
		}
	}
}
