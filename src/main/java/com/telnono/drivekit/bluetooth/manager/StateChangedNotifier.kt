/*
 * Forwards the manager state captured at construction to a listener's state change callback.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.BleManagerState

internal class StateChangedNotifier(private val state: BleManagerState) : (BleManagerListener) -> Unit {
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerStateChanged(state)
    }
}
