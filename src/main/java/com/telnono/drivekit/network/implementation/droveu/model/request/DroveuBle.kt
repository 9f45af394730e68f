package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * A BLE tag as an iBeacon identity.
 */
data class DroveuBle(
    val uuid: String,
    val major: Int,
    val minor: Int,
)
