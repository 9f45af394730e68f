/*
 * Reports a failed crash download to a listener with the connection, crash type and error captured
 * at construction.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.eventdetector.model.CrashType

internal class CrashDownloadFailedNotifier(private val connection: BleConnection,
                                           private val crashType: CrashType,
                                           private val error: Throwable) : (BleManagerListener) -> Unit {
    /**
     * The error is non-null here, so listeners always receive a cause.
     */
    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerCrashDownloadFailed(connection, crashType, error)
    }
}
