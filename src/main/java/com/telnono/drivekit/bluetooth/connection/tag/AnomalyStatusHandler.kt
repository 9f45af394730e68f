/*
 * Reads the device's diagnostic status word and reports memory and accelerometer anomalies to the
 * network service. Bit 15 gates the report, and bits 14 and 13 choose which anomalies are sent.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.model.NetworkAnomaly
import java.util.TimerTask
import kotlin.Result

internal class AnomalyStatusHandler(
    private val connection: B810TagConnection,
    private val task: TimerTask
) : (Result<UShort>) -> Unit {
    override fun invoke(result: Result<UShort>) {

        // A status word with all bits set is ignored, so nothing is decoded or reported for it.
        result.onSuccess { value ->
            if (value == UShort.MAX_VALUE) return

            // Bits 15, 14 and 13 of the status word
            val bufferREF = value.toInt().ushr(15) and 0x01
            val memoryError = value.toInt().ushr(14) and 0x01
            val accelerometerError = value.toInt().ushr(13) and 0x01

            // A missing network service is checked, and logged as fatal, before bit 15 is tested.
            // A word whose bit 15 is clear can therefore still produce the fatal log.
            val networkService = connection.networkService
            if (networkService == null) {
                Log.f("Found null reference to NetworkService in B810TagConnection", tag = LogTag.TAG)
                return
            }
            // With bit 15 clear, bits 14 and 13 are not acted on. For example, 0xA000 has bits 15
            // and 13 set and bit 14 clear, so only the accelerometer anomaly is reported. 0xE000
            // reports both the memory and the accelerometer anomaly.
            if (bufferREF != 1) return

            if (memoryError == 1) {
                networkService.reportAnomaly(
                    NetworkAnomaly.Memory(connection.device),
                    MemoryReportCallback(connection)
                )
            }

            if (accelerometerError == 1) {
                networkService.reportAnomaly(
                    NetworkAnomaly.Accelerometer(connection.device),
                    AccelerometerReportCallback(connection)
                )
            }
        }
    }
}
