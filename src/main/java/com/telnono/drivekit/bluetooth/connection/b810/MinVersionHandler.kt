/*
 * Turns a firmware version result into a yes/no answer for an optional callback; failures are
 * forwarded, and with no callback the result is dropped.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.bluetooth.resumeWithFailure
import com.telnono.octokit.common.Version

/**
 * Handle firmware version check
 */
class MinVersionHandler(
    private val callback: ((Result<Boolean>) -> Unit)?
) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        onMinVersionChecked(result)
    }

    private fun onMinVersionChecked(result: Result<Any?>) {
        result.onFailure { error ->
            callback?.let {
                resumeWithFailure(error, it)
            }
        }
        result.onSuccess {
            // Example: a version equal to or above getSupportedVersion() gives success(true), and
            // a lower one gives success(false).
            val version = it as Version
            callback?.invoke(Result.success(version >= B810TagConnection.getSupportedVersion()))
        }
    }

}
