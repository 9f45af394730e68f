package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * A BLE tag to activate on the user profile.
 */
data class DroveuBleActivation(
    val uuid: String,
    val major: Int,
    val minor: Int,
)
