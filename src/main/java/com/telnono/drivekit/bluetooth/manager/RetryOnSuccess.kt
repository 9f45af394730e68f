/*
 * Once an earlier operation reports success, starts a connection to the stored device. A failed
 * result does nothing, so no connect follows it.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.DeviceInfo

class RetryOnSuccess(private val manager: BluetoothConnectionManager, private val device: DeviceInfo) : (Result<Unit>) -> Unit {

    override fun invoke(p1: Result<Unit>) {
        retryOnSuccess(p1)
    }

    private fun retryOnSuccess(result: Result<Unit>) {
        if (result.isSuccess) {
            manager.connect(device)
        }
    }

}
