/*
 * Handles the result of setting a B810 device's date to a given timestamp. A failure is logged and
 * reported as a DateOutOfSync anomaly, whose outcome goes to AnomalyReportedHandler; a success
 * stores on the connection how far the local clock is from the written timestamp.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.model.NetworkAnomaly

class DateSetHandler(
    private val connection: B810TagConnection,
    private val timestamp: Long
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        onDateSet(result)
    }

    private fun onDateSet(result: Result<Unit>) {
        result.onFailure {
            Log.e("Failed to set date on device ${connection.device} to: $timestamp", throwable = it, tag = LogTag.TAG)
            // The fatal log runs when the safe call yields null, as with a null networkService.
            connection.networkService?.reportAnomaly(NetworkAnomaly.DateOutOfSync(connection.device), AnomalyReportedHandler(connection))
                ?: Log.f("Found null reference to networkService in B810TagConnection", tag = LogTag.TAG)
        }
        result.onSuccess {
            // Example: with currentTimeMillis 10000 and timestamp 9000, calibrationTime becomes
            // 1000.
            connection.calibrationTime = System.currentTimeMillis() - timestamp
            Log.i("Reset date on device ${connection.device} to: $timestamp (offset=${connection.calibrationTime} seconds)", tag = LogTag.TAG)
        }
    }
}
