package com.telnono.drivekit.bluetooth.connection

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * A connection to one device, as the connection manager's listeners see it.
 */
interface BleConnection {

    val device: DeviceInfo

    /** Pairing, calibrating, updating or downloading a crash: not free for other work */
    val isBusy: Boolean

    val isCrashDownloadInProgress: Boolean

    fun deviceInfo(): DeviceInfo = device

    fun deviceId(): String = device.id

    /**
     * Runs [block] once no crash download is in progress: at once when none is.
     */
    fun afterCrashDownload(block: () -> Unit)
}
