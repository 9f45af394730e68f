package com.telnono.drivekit.network.model

/**
 * Bytes exchanged with the backend between [startTimestamp] and [timestamp].
 */
data class HBDeviceNetworkDataUsage(
    val timestamp: Long,
    val startTimestamp: Long,
    val bytes: Long
)
