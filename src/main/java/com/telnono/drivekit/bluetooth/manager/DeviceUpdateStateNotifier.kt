/*
 * Forwards one connection's update state to a listener; the state is captured at construction, not
 * read again when the listener is invoked.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.UpdateState

internal class DeviceUpdateStateNotifier(private val connection: BleConnection,
                                         private val state: UpdateState) : (BleManagerListener) -> Unit {
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerDeviceUpdateStateChanged(connection, state)
    }
}
