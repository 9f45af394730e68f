/*
 * Callback for the result of reporting a date-out-of-sync anomaly to the remote API; a failure
 * only logs a warning naming the connection's device, and a success is ignored.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag

class AnomalyReportedHandler(private val connection: B810TagConnection) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        onAnomalyReported(result)
    }

    private fun onAnomalyReported(result: Result<Any?>) {
        result.onFailure {
            Log.w("Failed to communicate device ${connection.device} date out of sync anomaly with remote api: $it", tag = LogTag.TAG)
        }
    }
}
