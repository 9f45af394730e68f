/*
 * Reports a Gosun connection as always having the minimum firmware. It turns on the alternative
 * mode only when a firmware version is known and is not below the fixed minimum.
 */
package com.telnono.drivekit.bluetooth.connection.gosun

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.CrashBufferDownloader
import com.telnono.octokit.common.Version

internal class GosunConnection(processor: BleProcessor): CrashBufferDownloader(processor) {

	private val gosunEnabled = true

	override fun isAlternativeModeSupported(): Boolean {
		// When the firmware version is null, the result is false and no comparison is made.
		val version = firmwareVersion ?: return false
		return version >= MIN_FIRMWARE_VERSION
	}

	override fun hasMinimumFirmware(): Boolean = gosunEnabled

	companion object {
		private val MIN_FIRMWARE_VERSION = Version("23.9.1")
	}

}
