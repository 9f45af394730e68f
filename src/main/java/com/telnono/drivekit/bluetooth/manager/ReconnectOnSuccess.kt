package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * Despite the name, this never reconnects; on success it only reports the device as updated to the
 * manager.
 */
class ReconnectOnSuccess(private val manager: BluetoothConnectionManager, private val device: DeviceInfo) : (Result<Unit>) -> Unit {

    override fun invoke(p1: Result<Unit>) {
        reconnectOnSuccess(p1)
    }

    private fun reconnectOnSuccess(result: Result<Unit>) {
        // A failed result is ignored, so the manager hears nothing about the device.
        if (result.isSuccess) {
            manager.notifyDeviceUpdated(device)
        }
    }

}
