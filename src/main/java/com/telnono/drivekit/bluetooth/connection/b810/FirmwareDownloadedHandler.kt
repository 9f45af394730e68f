package com.telnono.drivekit.bluetooth.connection.b810

import android.net.Uri
import com.telnono.drivekit.bluetooth.extensions.runExtensions
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.bluetooth.model.FirmwareErrors
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import java.io.File

/**
 * Handles firmware download and start update procedure
 * @param deleteOld - if true, will run peripheral extensions
 */
class FirmwareDownloadedHandler(
    private val deleteOld: Boolean,
    private val connection: B810TagConnection,
    private val updateInfo: DeviceUpdateInfo
) : (Result<Uri>) -> Unit {
    override fun invoke(result: Result<Uri>) {
        onFirmwareDownloaded(result)
    }

    private fun onFirmwareDownloaded(result: Result<Uri>) {
        // This runs before the result is inspected, so it happens on both success and failure.
        if (deleteOld) {
            connection.peripheral.runExtensions()
        }
        result.onSuccess {
            val localZipUri = it as Uri
            // A Uri without a path gives a null file, which is handled as not being a file.
            val localZipFile = localZipUri.path?.let { path -> File(path) }
            if (localZipFile?.isFile == true) {
                // The update starts only when the path exists as a regular file; a directory or a
                // missing file falls through to the error branch.
                connection.nordicManager.startUpdate(localZipUri)
            } else {
                Log.e("Failed to update firmware for device ${connection.device} because downloaded firmware zip local Uri is not a valid file Uri: $localZipUri", tag = LogTag.FOTA)
                // The sensor information is cleared before the finished state is sent, so
                // listeners never see stale update info.
                connection.setSensorInformation(null)
                connection.notifyUpdateState(UpdateState.FinishedState(updateInfo, FirmwareErrors.FirmwareException("zip local Uri is not a valid file Uri")))
            }
        }
        result.onFailure {
            // On a download failure the caught error itself becomes the reason in the finished
            // state.
            connection.setSensorInformation(null)
            connection.notifyUpdateState(UpdateState.FinishedState(updateInfo, it))
        }
    }
}
