/*
 * Signals pairing end to a listener with connection and device info.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * A null error is forwarded unchanged, so the listener receives null rather than a default.
 */
internal class PairingEndNotifier(private val connection: BleConnection,
                                  private val deviceInfo: DeviceInfo,
                                  private val error: Throwable?) : (BleManagerListener) -> Unit {
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerPairingEnd(connection, deviceInfo, error)
    }
}
