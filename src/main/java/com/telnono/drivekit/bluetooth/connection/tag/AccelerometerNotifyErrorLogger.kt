/*
 * Logs any failure from starting accelerometer data notify at error level and ignores a successful
 * result.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import kotlin.Result

internal object AccelerometerNotifyErrorLogger : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.onFailure { Log.e("Failed to start accelerometer data notify: $it", tag = LogTag.TAG) }
    }
}
