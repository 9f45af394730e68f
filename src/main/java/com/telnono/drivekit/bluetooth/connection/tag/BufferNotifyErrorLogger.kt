/*
 * Logs any failure from starting buffer ITA data notify at error level; success is ignored.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import kotlin.Result

internal object BufferNotifyErrorLogger : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.onFailure { Log.e("Failed to start buffer ITA data notify: $it", tag = LogTag.TAG) }
    }
}
