package com.telnono.drivekit.bluetooth.multidriver.configuration

/**
 * How multi-driver detection offers a tag: how long a connection request for a paired or an
 * unpaired tag waits before the connection is forced, the signal bonus (in dB) a paired tag gets
 * over an unpaired one, and how long the algorithm stays off once a request is discarded.
 */
data class MultiDriverConfiguration(
    val pairedTimeoutMillis: Long = 10_000L,
    val unpairedTimeoutMillis: Long = 30_000L,
    val signalTolerance: Int = 10,
    val disableDurationMillis: Long = 600_000L,
)
