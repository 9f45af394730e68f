package com.telnono.drivekit.bluetooth.connection

import com.telnono.drivekit.bluetooth.GattManager
import com.telnono.drivekit.bluetooth.connection.gosun.GosunConnection
import com.telnono.drivekit.bluetooth.connection.tag.CrashBufferDownloader
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag

/**
 * Handles the crash downloads of one tag's connection through [gattManager]: its listeners hear
 * the downloads of the tag's crash buffer (a Gosun tag's by its own rules).
 */
class ConnectionHandler(private val device: DeviceInfo, gattManager: GattManager) : ListenedBy<CrashListener> {

    private val source: CrashDownloadSource =
        if (device.type == DeviceType.TAG_GO_SUN) GosunConnection(gattManager) else CrashBufferDownloader(gattManager)

    override val listeners: SubscriptionsBag<CrashListener>
        get() = source.listeners

    /** A crash download is in progress */
    val isActive: Boolean
        get() = source.isConnected()

    /**
     * Runs [callback] when the download in progress ends, or at once when none is.
     */
    fun whenReady(callback: () -> Unit) {
        if (isActive) source.addCompletionCallback(callback) else callback()
    }

    /**
     * Gets ready for crash downloads once the tag's firmware is known to support them.
     */
    fun start() {
        source.readFirmwareVersion { result ->
            result.onFailure { Log.w("Crash downloads of device $device not started: $it", tag = LogTag.CRASH) }
        }
    }
}
