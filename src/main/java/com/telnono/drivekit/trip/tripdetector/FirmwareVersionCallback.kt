package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.common.Version

/**
 * Builds the firmware result handler: it stores the version on the current trip only when that
 * trip already has a firmware value and belongs to this device.
 */
internal fun FirmwareVersionCallback(device: DeviceInfo,
									 onDone: (() -> Unit)?,
									 detector: TripDetector): (Result<Version>) -> Unit {
	return { result ->
		result.onFailure { t ->
			Log.e("Failed to read firmware number of device ($device)", throwable = t, tag = LogTag.TRIP)
			onDone?.invoke()
		}
		result.onSuccess { firmwareVersion ->
			val trip = detector.currentTrip
			// A trip with no id or no stored firmware, or one from another device, is left
			// untouched.
			if (trip?.id != null && trip.deviceFw != null && device.deviceId == trip.deviceId) {
				try {
					detector.tripsRepository.setDeviceFw(id = trip.id!!, deviceFw = firmwareVersion)
				} catch (t: Throwable) {
					Log.e("Failed to set device firmware ($firmwareVersion) to trip ${trip.remoteId}", throwable = t, tag = LogTag.TRIP)
				}
			}
			onDone?.invoke()
		}
	}
}
