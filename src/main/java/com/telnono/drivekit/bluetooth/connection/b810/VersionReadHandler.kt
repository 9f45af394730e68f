package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.common.Version

class VersionReadHandler(
    private val callback: ((Result<Version?>) -> Unit)?,
    private val connection: B810TagConnection,
    private val firmwareVersion: Version
) : (Result<Version>) -> Unit {
    override fun invoke(result: Result<Version>) {
        onVersionRead(result)
    }

    private fun onVersionRead(result: Result<Version>) {
        // Failures go straight to the callback, so the config request is never made.
        result.onFailure { callback?.invoke(result) }
        result.onSuccess {
            val deviceHWType = it as Version
            // When the network service is null, the callback is never invoked, so a caller waiting
            // on it gets no result.
            connection.networkService?.run {
                requestDeviceConfig(connection.device, firmwareVersion, deviceHWType, VersionResolvedHandler(callback, connection))
            } ?: Log.f("Found null reference to NetworkService in B810TagConnection", tag = LogTag.TAG)
        }
    }
}
