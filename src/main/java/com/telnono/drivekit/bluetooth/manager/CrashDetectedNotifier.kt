/*
 * Wraps one crash-detected callback as a function over a listener, so a single instance can be
 * applied to every registered listener.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.eventdetector.model.CrashType

internal class CrashDetectedNotifier(private val connection: BleConnection,
                                     private val crashType: CrashType) : (BleManagerListener) -> Unit {
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerCrashDetected(connection, crashType)
    }
}
