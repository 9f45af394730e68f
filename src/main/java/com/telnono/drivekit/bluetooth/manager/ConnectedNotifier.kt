/*
 * Captures one connection and, when invoked, tells the given listener that this connection is
 * established.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection

class ConnectedNotifier(private val connection: BleConnection) : (BleManagerListener) -> Unit {

    override fun invoke(p1: BleManagerListener) {
        notifyConnected(p1)
    }

    /**
     * The connection is fixed at construction, so every listener receives the same one.
     */
    private fun notifyConnected(listener: BleManagerListener) {
        listener.onBleManagerConnected(connection)
    }

}
