/*
 * Holds a connection and a battery level fixed at construction and reports them as a low-battery
 * event to each listener it is invoked with.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection

class BatteryLowNotifier(
    private val connection: BleConnection,
    private val batteryLevel: Int
) : (BleManagerListener) -> Unit {

    override fun invoke(p1: BleManagerListener) {
        notifyBatteryLow(p1)
    }

    private fun notifyBatteryLow(listener: BleManagerListener) {
        listener.onBleManagerBatteryLowDetected(connection, batteryLevel)
    }

}
