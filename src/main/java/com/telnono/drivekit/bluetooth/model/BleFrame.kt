package com.telnono.drivekit.bluetooth.model

import com.telnono.octokit.extensions.DISTANT_FUTURE
import com.telnono.octokit.extensions.DISTANT_PAST

/**
 * Each variant fixes a threshold time that isFresh compares against.
 */
sealed class BleFrame(private val timestamp: Long) {
    /**
     * True if this is still valid in [timestamp] otherwise false.
     */
    fun isFresh(timestamp: Long): Boolean {
        // For NotOlderThan(1000), isFresh(1200) and isFresh(1000) are true and isFresh(900) is
        // false.
        return timestamp >= this.timestamp
    }

    /**
     * The threshold is the distant past, so almost every timestamp passes isFresh.
     */
    data object AnyIfPresent: BleFrame(Long.DISTANT_PAST)

    /**
     * The threshold is the distant future, so isFresh fails for any realistic timestamp.
     */
    data object NotCached: BleFrame(Long.DISTANT_FUTURE)

    data class NotOlderThan(val timestamp: Long): BleFrame(timestamp)

    /**
     * Kinds of value read, each with the freshness a read of it asks for: a version does not
     * change while connected, so any cached one will do.
     */
    enum class Type(val frame: BleFrame) {
        VERSION(AnyIfPresent)
    }

    companion object {
        val notCached = NotCached
    }
}
