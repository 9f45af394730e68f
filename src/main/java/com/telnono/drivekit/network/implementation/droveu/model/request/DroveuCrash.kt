package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * A crash with its accelerometer buffer (Base64) and the locations around it.
 */
data class DroveuCrash(
    val type: DroveuCrashType,
    val accelerometerBuffer: String,
    val timestamp: Long,
    val tripPoints: List<DroveuCrashTripPoint>? = null,
    val device: DroveuBle? = null,
)
