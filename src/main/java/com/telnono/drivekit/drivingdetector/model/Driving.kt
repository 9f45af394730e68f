package com.telnono.drivekit.drivingdetector.model

/**
 * One driving period; it is ongoing while [endTime] is null.
 */
data class Driving(
    val startTime: Long,
    val startReason: DrivingStartReason,
    var endTime: Long? = null,
    var stopReason: DrivingStopReason? = null
)
