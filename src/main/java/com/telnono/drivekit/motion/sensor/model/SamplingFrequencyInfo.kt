/*
 * Immutable record of one sensor's measured sampling rate over a time window.
 */
package com.telnono.drivekit.motion.sensor.model

data class SamplingFrequencyInfo(
    val sensorName: String,
    val frequencyHz: Double,
    val startSamplingTimestamp: Long,
    val endSamplingTimestamp: Long
)
