package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.model.Characteristics
import com.telnono.octokit.common.Version

/**
 * Look into the version fetching result, and continue to [VersionReadHandler] if needed.
 */

@Suppress("SpellCheckingInspection")
class VersionFetchedHandler(
    private val callback: ((Result<Version?>) -> Unit)?,
    private val connection: B810TagConnection
) : (Result<Version>) -> Unit {
    override fun invoke(result: Result<Version>) {
        onVersionFetched(result)
    }

    private fun onVersionFetched(result: Result<Version>) {
        // The failure is passed on unchanged, and the hardware version is then never read.
        result.onFailure {
            callback?.invoke(result)
        }

        // Success chains into a hardware version read, and the handler carries the firmware
        // version so both reach the config request together.
        result.onSuccess { firmwareVersion ->
            val hardwareVersionInteractor = connection.hardwareVersionInteractor

            hardwareVersionInteractor.read(
                characteristic = Characteristics.DeviceInformation.HARDWARE_VERSION,
                callback = VersionReadHandler(callback, connection, firmwareVersion)
            )
        }
    }
}
