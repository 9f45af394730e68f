/*
 * Logs a failure to report an accelerometer anomaly for the connection's device to the remote API,
 * at error level; a successful report is ignored.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import kotlin.Result

internal class AccelerometerReportCallback(private val connection: B810TagConnection) :
    (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.onFailure {
            Log.e(
                "Failed to communicate device " + connection.device + " accelerometer anomaly with remote api: $it",
                tag = LogTag.TAG
            )
        }
    }
}
