/*
 * Captures a connection and a crash type and, when invoked with a listener, reports to it that a
 * crash download of that type is starting.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.eventdetector.model.CrashType

class CrashDownloadBeginNotifier(
    private val connection: BleConnection,
    private val crashType: CrashType
) : (BleManagerListener) -> Unit {

    /**
     * Each call notifies only the listener given, so one instance can serve several.
     */
    override fun invoke(p1: BleManagerListener) {
        notifyCrashDownloadBegin(p1)
    }

    private fun notifyCrashDownloadBegin(listener: BleManagerListener) {
        listener.onBleManagerCrashDownloadBegin(connection, crashType)
    }

}
