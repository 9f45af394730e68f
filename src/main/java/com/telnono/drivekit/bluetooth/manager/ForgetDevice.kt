package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * Zero-argument action that removes the device and then, only if removal succeeds, reports it as
 * forgotten.
 */
class ForgetDevice(
    private val manager: BluetoothConnectionManager,
    private val device: DeviceInfo
) : () -> Unit {

    /**
     * Being a () -> Unit lets this action go straight to executor.launch.
     */
    override fun invoke() {
        forget()
    }

    private fun forget() {
        // The follow-up runs from the removal callback, so it happens only after removal reports
        // back.
        manager.removeDevice(device, NotifyForgottenOnSuccess(manager, device))
    }

}
