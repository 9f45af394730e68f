/*
 * Predicate that is true when a connection's device info equals the stored device. It uses ==, so
 * DeviceInfo's equals decides what counts as a match.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

class ConnectionMatchesDevice(private val device: DeviceInfo) : (BleConnection) -> Boolean {

    override fun invoke(connection: BleConnection): Boolean {
        return connection.deviceInfo() == device
    }

}
