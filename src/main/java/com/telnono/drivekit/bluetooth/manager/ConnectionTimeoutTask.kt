package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.BluetoothErrors
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import java.util.TimerTask

/**
 * Handles a connection timeout with that [connection].
 */
internal class ConnectionTimeoutTask(
    private val connection: BleConnection,
    private val manager: BluetoothConnectionManager
) : (TimerTask) -> Unit {

    /**
     * The timer task argument goes unused; the timeout is resolved by disconnecting with a
     * TimeoutError, so listeners see a failure rather than a silent drop.
     */
    override fun invoke(task: TimerTask) {
        Log.w("Connection to device ${connection.deviceId()} timed out", tag = LogTag.BLUETOOTH)
        manager.disconnectWithError(connection, BluetoothErrors.TimeoutError("Connection to device ${connection.deviceId()} timed out"))
    }

}
