/*
 * Notifies a listener that a forbidden device was forgotten; only device info is passed, with no
 * connection.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.DeviceInfo

internal class ForgotForbiddenDeviceNotifier(private val deviceInfo: DeviceInfo) : (BleManagerListener) -> Unit {

    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerForgotForbiddenDevice(deviceInfo)
    }

}
