/*
 * Hands one detected event and its source connection to a listener; the same instance can be
 * invoked for several listeners with identical arguments.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.eventdetector.model.DetectedEvent

internal class EventReceivedNotifier(private val connection: BleConnection,
                                     private val event: DetectedEvent) : (BleManagerListener) -> Unit {

    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerEventReceived(connection, event)
    }

}
