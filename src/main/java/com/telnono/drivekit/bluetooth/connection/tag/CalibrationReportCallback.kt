/*
 * Logs a failure to report a calibration anomaly to the remote API. It logs at warning level,
 * where the other anomaly report callbacks log errors.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import kotlin.Result

internal class CalibrationReportCallback(private val connection: B810TagConnection) :
    (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.onFailure {
            Log.w(
                "Failed to communicate device " + connection.device + " calibration anomaly with remote api: $it",
                tag = LogTag.TAG
            )
        }
    }
}
