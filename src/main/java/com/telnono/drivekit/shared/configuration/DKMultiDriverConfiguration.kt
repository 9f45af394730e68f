package com.telnono.drivekit.shared.configuration

/**
 * How multi-driver detection chooses a tag: how long a connection request waits for a paired or
 * unpaired tag, the signal margin between them, and how long the feature stays off once disabled.
 */
data class DKMultiDriverConfiguration(
    val pairedTimeoutMillis: Long,
    val unpairedTimeoutMillis: Long,
    val signalTolerance: Int,
    val disableDurationMillis: Long
)
