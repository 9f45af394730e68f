package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * On success, has the manager tell its listeners that the device was forgotten.
 */
class NotifyForgottenOnSuccess(private val manager: BluetoothConnectionManager, private val device: DeviceInfo) : (Result<Unit>) -> Unit {

    /**
     * Called back by removeDevice on the thread that called it, after the delete has returned or
     * thrown.
     */
    override fun invoke(p1: Result<Unit>) {
        notifyOnSuccess(p1)
    }

    private fun notifyOnSuccess(result: Result<Unit>) {
        // A failed result is ignored, so the manager hears nothing about the device.
        if (result.isSuccess) {
            manager.notifyDeviceForgotten(device)
        }
    }

}
