/*
 * Handles the result of the installation angle compensation step of a calibration. On failure it
 * logs a warning, clears the connection's calibrating flag and passes the error to onError. On
 * success it resets the connection's calibration sample count to zero.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import kotlin.Result

internal class AngleCompensationCallback(
    private val connection: B810TagConnection,
    private val onError: (Throwable) -> Unit
) :
    (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.onFailure {
            Log.w(
                "Installation angle compensation procedure of device " +
                        connection.device + " failed: " + it, tag = LogTag.TAG
            )
            // The calibrating flag is cleared before onError runs, so the error handler sees the
            // calibration as already stopped.
            connection.isCalibrating = false
            onError(it)
        }
        result.onSuccess { connection.calibrationSamples = 0 }
    }
}
