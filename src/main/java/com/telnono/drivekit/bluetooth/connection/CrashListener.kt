package com.telnono.drivekit.bluetooth.connection

import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType

/**
 * Hears the crash buffer download of a tag: the crash it detected, the download starting, and the
 * crash downloaded or the download failed.
 */
interface CrashListener {
    fun onCrashDetected(type: CrashType)

    fun onDownloadStarted(type: CrashType)

    fun onCrashDownloaded(crash: CrashEvent)

    /**
     * Carries the crash type so a failure can be matched to the crash detected before it.
     */
    fun onDownloadFailed(type: CrashType, error: Throwable)
}
