/*
 * Handles a failed calibration. It marks the sample count as -1, clears the calibrating flag,
 * stops the calibration timeout and notifies listeners with the error. Then it reports a
 * calibration anomaly to the network service.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.model.NetworkAnomaly

internal class CalibrationFailureHandler(private val connection: B810TagConnection) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        connection.calibrationSamples = -1
        connection.isCalibrating = false
        connection.stopCalibrationTimeout()
        connection.notifyCalibrationFinished(connection.device, error)
        val networkService = connection.networkService
        // The local calibration state is already reset at this point. A missing network service
        // only skips the remote report.
        if (networkService == null) {
            Log.f("Found null reference to NetworkService in B810TagConnection", tag = LogTag.TAG)
            return
        }
        val anomaly = NetworkAnomaly.Calibration(connection.device)
        networkService.reportAnomaly(anomaly, CalibrationReportCallback(connection))
    }
}
