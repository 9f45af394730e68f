package com.telnono.drivekit.bluetooth.model

/**
 * Why a crash buffer download ended without a crash.
 */
sealed class CrashDownloadErrors(message: String?) : Throwable(message) {
    /** The tag aborted the download. */
    class DownloadAbortedException(message: String? = "Crash download aborted") : CrashDownloadErrors(message)

    /** The tag waited for commands and timed out. */
    class AwaitingCommandsTimeoutException(message: String? = "Crash download timed out awaiting commands") : CrashDownloadErrors(message)

    /** The download did not finish in time. */
    class DownloadTimeoutException(message: String? = "Crash download timed out") : CrashDownloadErrors(message)
}
