/*
 * Stores a connection and its device and, when invoked with a listener, reports to that listener
 * that calibration has begun for that pair.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

class CalibrationBeginNotifier(
    private val connection: BleConnection,
    private val device: DeviceInfo
) : (BleManagerListener) -> Unit {

    /**
     * Each call notifies only the one listener it is given, so the same instance can be applied to
     * several listeners.
     */
    override fun invoke(p1: BleManagerListener) {
        notifyCalibrationBegin(p1)
    }

    private fun notifyCalibrationBegin(listener: BleManagerListener) {
        listener.onBleManagerCalibrationBegin(connection, device)
    }

}
