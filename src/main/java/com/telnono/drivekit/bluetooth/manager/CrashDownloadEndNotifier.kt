/*
 * Packages a finished crash download as a listener function; the connection and crash event, fixed
 * at construction, reach each invoked listener unchanged.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.eventdetector.model.CrashEvent

internal class CrashDownloadEndNotifier(private val connection: BleConnection,
                                        private val crashEvent: CrashEvent) : (BleManagerListener) -> Unit {
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerCrashDownloadEnd(connection, crashEvent)
    }
}
