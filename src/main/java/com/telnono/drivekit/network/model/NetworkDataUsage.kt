package com.telnono.drivekit.network.model

import com.telnono.octokit.common.now

/**
 * Bytes exchanged with the backend since [startTimestamp].
 */
data class NetworkDataUsage(
    val startTimestamp: Long = now(),
    var bytes: Long
) {
    /**
     * Adds to the running total; startTimestamp keeps the value it got when the object was built.
     */
    fun addBytes(bytes: Long) {
        this.bytes += bytes
    }
}
