/*
 * A heartbeat's BLE device entry; its type and pairing are never null.
 */
package com.telnono.drivekit.network.model

data class HBBleInformation(
    val macAddress: String?,
    val deviceType: HBDeviceType,
    val frameVersion: Int?,
    val isPaired: Boolean,
    val serial: String?,
    val debugSerial: String?
)
