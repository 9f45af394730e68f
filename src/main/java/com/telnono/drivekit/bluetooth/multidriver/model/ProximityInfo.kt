/*
 * Pairs a device with one signal-strength reading and the time it was taken.
 */
package com.telnono.drivekit.bluetooth.multidriver.model

import com.telnono.drivekit.bluetooth.model.DeviceInfo

data class ProximityInfo(
    val device: DeviceInfo,
    val rssi: Int,
    val timestamp: Long
) {
    val deviceRef: DeviceInfo get() = device
}
