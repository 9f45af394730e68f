package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * The BLE tag an online event was recorded with.
 */
data class DroveuOnlineBle(
    val uuid: String,
    val major: Int,
    val minor: Int,
)
