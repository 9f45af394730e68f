/*
 * One trip location, with the same fields as DroveuCrashTripPoint except for the isAccident flag.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

data class DroveuTripPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float,
    val bearing: Float,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
    val timestamp: Long,
)
