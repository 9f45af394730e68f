/*
 * Stores a connection and a device and, when invoked with a listener, tells that listener that the
 * calibration for that device was reset.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

class CalibrationResetNotifier(
    private val connection: BleConnection,
    private val device: DeviceInfo
) : (BleManagerListener) -> Unit {

    /**
     * Only the listener passed in is notified, and the captured values are the same on every call.
     */
    override fun invoke(p1: BleManagerListener) {
        notifyCalibrationReset(p1)
    }

    private fun notifyCalibrationReset(listener: BleManagerListener) {
        listener.onBleManagerCalibrationReset(connection, device)
    }

}
