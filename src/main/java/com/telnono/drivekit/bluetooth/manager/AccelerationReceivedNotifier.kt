/*
 * Captures one connection and one acceleration sample at construction and passes both to whatever
 * listener it is invoked with, so a single instance can be handed to several listeners in turn.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.eventdetector.model.AccelerationSample

class AccelerationReceivedNotifier(
    private val connection: BleConnection,
    private val sample: AccelerationSample
) : (BleManagerListener) -> Unit {

    /**
     * The call is delegated straight to the listener, with no filtering here.
     */
    override fun invoke(p1: BleManagerListener) {
        notifyAccelerationReceived(p1)
    }

    private fun notifyAccelerationReceived(listener: BleManagerListener) {
        listener.onBleManagerAccelerationReceived(connection, sample)
    }

}
