package com.telnono.drivekit.eventdetector.model

/**
 * A driving event; speeds are in m/s, duration in milliseconds.
 */
data class DetectedEvent(
    val type: EventType,
    val meanValue: AccelerationSample,
    val maxValue: AccelerationSample,
    val duration: Long,
    val startSpeed: Double,
    val endSpeed: Double,
    val timestamp: Long
) {
    /**
     * For a tag's event: the offset of the tag's clock when it was last set, in milliseconds.
     */
    var calibrationTime: Long = 0L
}
