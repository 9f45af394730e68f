package com.telnono.drivekit.eventdetector.model

/**
 * One acceleration reading on three axes (milli-g for tag samples); x is the front axis and y the
 * side axis.
 */
data class AccelerationSample(
    val x: Double,
    val y: Double,
    val z: Double
)
