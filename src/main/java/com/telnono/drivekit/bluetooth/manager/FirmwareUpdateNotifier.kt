/*
 * Tells a listener that a firmware update was detected for the connection, passing the available
 * version captured at construction.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.octokit.common.Version

internal class FirmwareUpdateNotifier(private val connection: BleConnection,
                                      private val version: Version) : (BleManagerListener) -> Unit {

    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerFirmwareUpdateAvailableDetected(connection, version)
    }
}
