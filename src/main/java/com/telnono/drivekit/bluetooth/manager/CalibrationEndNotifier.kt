/*
 * Reports the end of a calibration to a listener, with the connection, the device and an optional
 * error. A null error is passed through as is to the listener.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

class CalibrationEndNotifier(
    private val connection: BleConnection,
    private val device: DeviceInfo,
    private val error: Throwable?
) : (BleManagerListener) -> Unit {

    override fun invoke(p1: BleManagerListener) {
        notifyCalibrationEnd(p1)
    }

    private fun notifyCalibrationEnd(listener: BleManagerListener) {
        listener.onBleManagerCalibrationEnd(connection, device, error)
    }

}
