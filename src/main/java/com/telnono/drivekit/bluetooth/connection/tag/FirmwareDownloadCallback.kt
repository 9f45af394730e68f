/*
 * Completes a firmware download. A failure is logged and wrapped in a ConnectionException. It is
 * then published to the connection as a finished update state and passed to the optional callback.
 * A success gives the callback a Uri for the downloaded file and publishes no update state.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import android.net.Uri
import com.telnono.drivekit.bluetooth.model.DeviceException
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import java.io.File
import kotlin.Result

internal class FirmwareDownloadCallback(
    private val info: DeviceUpdateInfo,
    private val connection: B810TagConnection,
    private val callback: ((Result<Uri>) -> Unit)?,
    private val file: File
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.onFailure {
            Log.w(
                "Failed to download firmware " + info.serverFirmware + " from remote uri: $it",
                tag = LogTag.FOTA
            )
            // One exception instance serves as both the finished state's error and the callback's
            // failure, so both report the same error.
            val exception = DeviceException.ConnectionException("Download failed: $it")
            connection.notifyUpdateState(UpdateState.FinishedState(info, exception))
            // The update state is published even when no callback is set.
            callback?.invoke(Result.failure(exception))
        }
        result.onSuccess {
            // The Uri is built by parsing the file's path string.
            callback?.invoke(kotlin.Result.success(Uri.parse(file.toString())))
        }
    }
}
