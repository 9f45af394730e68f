/*
 * Predicate with the same test as ConnectionMatchesDevice: a connection matches when its
 * deviceInfo() equals the stored device under ==.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

class ConnectionMatchesDeviceAlt(private val device: DeviceInfo) : (BleConnection) -> Boolean {

    override fun invoke(connection: BleConnection): Boolean {
        return connection.deviceInfo() == device
    }

}
