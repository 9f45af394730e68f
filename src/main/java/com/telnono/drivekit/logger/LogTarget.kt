package com.telnono.drivekit.logger

/**
 * Where a log line goes: the Android console, or the local log store.
 */
enum class LogTarget {
    /**
     * A null target writes to both CONSOLE and LOCAL.
     */
    CONSOLE,
    LOCAL
}
