package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.bluetooth.resumeWithFailure
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.toVersion

class VersionResolvedHandler(
    private val callback: ((Result<Version?>) -> Unit)?,
    private val connection: B810TagConnection
) : (Result<DeviceUpdateInfo?>) -> Unit {

    override fun invoke(result: Result<DeviceUpdateInfo?>) {
        onVersionResolved(result)
    }

    private fun onVersionResolved(result: Result<DeviceUpdateInfo?>) {
        // With a null callback a failure is dropped without any log.
        result.onFailure { error ->
            callback?.let {
                resumeWithFailure(error, it)
            }
        }
        result.onSuccess {
            // The sensor information is stored before the callback runs, even when it is null.
            connection.setSensorInformation(it)
            // Yields null when either the update info or its server firmware is missing.
            callback?.invoke(Result.success(it?.serverFirmware?.toVersion()))
        }
    }

}
