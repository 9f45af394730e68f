/*
 * A stateless callback for the result of starting status notifications that logs failures as
 * errors and ignores successes.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag

/**
 * Check for errors in notification started
 */
object NotifyStartedHandler : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.onFailure {
            Log.e("Failed to start device status data notify: $it", tag = LogTag.TAG)
        }
    }
}
