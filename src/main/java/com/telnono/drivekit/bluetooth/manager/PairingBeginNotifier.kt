/*
 * Signals the start of pairing to a listener, passing the connection and the device info captured
 * at construction.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

internal class PairingBeginNotifier(private val connection: BleConnection,
                                    private val deviceInfo: DeviceInfo) : (BleManagerListener) -> Unit {
    /**
     * Takes no error, unlike the pairing end notifier.
     */
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerPairingBegin(connection, deviceInfo)
    }
}
