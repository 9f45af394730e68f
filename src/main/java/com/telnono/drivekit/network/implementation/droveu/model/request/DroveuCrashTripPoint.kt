package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * A location around a crash; isAccident marks the one at the crash.
 */
data class DroveuCrashTripPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float,
    val bearing: Float,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
    val isAccident: Boolean,
    val timestamp: Long,
)
