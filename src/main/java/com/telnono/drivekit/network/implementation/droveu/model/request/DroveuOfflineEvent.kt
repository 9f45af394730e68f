package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * A driving event sent after the trip; values in m/s², speeds in m/s.
 */
data class DroveuOfflineEvent(
    val type: DroveuEventType,
    val meanValue: Double,
    val maxValue: Double,
    val timestamp: Long,
    val duration: Long,
    val startSpeed: Double,
    val endSpeed: Double,
    val latitude: Double?,
    val longitude: Double?,
    val device: DroveuBle?,
    val address: String,
)
