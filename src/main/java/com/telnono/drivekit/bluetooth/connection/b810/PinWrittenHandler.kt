/*
 * Finishes pairing once the result of a PIN write arrives on a B810TagConnection. It always clears
 * the pairing flag, accepts only a successful result whose value is one of two allowed PIN values,
 * and then either reports success and initializes the device or reports a
 * PeripheralDisconnectedError to pairing listeners.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.bluetooth.model.BluetoothErrors
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.common.oneOf

class PinWrittenHandler(private val connection: B810TagConnection) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        onPinWritten(result)
    }

    @Suppress("UNCHECKED_CAST")
    private fun onPinWritten(result: Result<Any?>) {
        // Cleared first so the connection leaves pairing mode whatever the outcome.
        connection.isPairing = false
        // On failure 0 is used, because getOrThrow would rethrow the stored error.
        val foo: Comparable<*> = if (result.isFailure) 0 else result.getOrThrow() as Comparable<*>
        val isCorrectPin = foo.oneOf(1234.toUShort(), 1.toUShort())
        // Example: a successful write returning 1234u or 1u leads to initializeDevice; any other
        // value, or any failure, takes the else branch.
        if (result.isSuccess && isCorrectPin) {
            Log.d("PIN $foo) was written on device ${connection.device}", tag = LogTag.TAG, target = LogTarget.LOCAL)
            // The pairing timeout is stopped on both branches, before listeners are notified.
            connection.stopPairingTimeout()
            // Passing a null error reports the pairing as having succeeded.
            connection.notifyPairingFinished(connection.device, null)
            connection.initializeDevice()
        } else {
            val message = "PIN value is wrong (or unable to read it) for device ${connection.device}"
            val error = BluetoothErrors.PeripheralDisconnectedError(message)
            Log.e(message, tag = LogTag.TAG, target = LogTarget.LOCAL)
            connection.stopPairingTimeout()
            connection.notifyPairingFinished(connection.device, error)
        }
    }
}
