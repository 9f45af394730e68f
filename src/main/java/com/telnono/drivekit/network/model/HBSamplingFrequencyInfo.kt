package com.telnono.drivekit.network.model

/**
 * Measured sampling frequency of one motion sensor over a sampling window.
 */
data class HBSamplingFrequencyInfo(
    val sensor: String,
    val frequencyHz: Double,
    val startTimestamp: Long,
    val endTimestamp: Long
)
