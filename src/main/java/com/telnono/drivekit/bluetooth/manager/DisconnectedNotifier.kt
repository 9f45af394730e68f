/*
 * Tells a listener that the captured connection was disconnected; it carries no other data.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection

internal class DisconnectedNotifier(private val connection: BleConnection) : (BleManagerListener) -> Unit {

    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerDisconnected(connection)
    }

}
