package com.telnono.drivekit.bluetooth.connection

import com.telnono.octokit.observers.ListenedBy

/**
 * Downloads a tag's crash buffer when the tag reports a crash, telling its [CrashListener]s.
 */
interface CrashDownloadSource : ListenedBy<CrashListener> {

    /** The firmware was read and supports downloads */
    fun isReady(): Boolean

    /** [callback] runs when the download in progress ends; with none in progress it never runs. */
    fun addCompletionCallback(callback: () -> Unit)

    /** A download is in progress */
    fun isConnected(): Boolean

    fun isEmpty(): Boolean

    fun isComplete(): Boolean

    /**
     * Reads the tag's firmware version and, if it supports downloads, gets ready for them.
     */
    fun readFirmwareVersion(completion: ((Result<Unit>) -> Unit)? = null)
}
