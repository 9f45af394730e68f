package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * A distraction; endTimestamp stays null while it goes on.
 */
data class DroveuDistraction(
    val type: DroveuDistractionType,
    val timestamp: Long,
    val endTimestamp: Long?,
)
