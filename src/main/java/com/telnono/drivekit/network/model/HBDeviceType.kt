package com.telnono.drivekit.network.model

import com.telnono.drivekit.bluetooth.model.DeviceType

/**
 * BLE device model as the heartbeat reports it.
 */
enum class HBDeviceType {
    TAG_B810,
    TAG_GO_SUN
}

/**
 * The when has no else branch: a new DeviceType must be added to HBDeviceType and mapped here.
 */
fun DeviceType.toHBDeviceType(): HBDeviceType =
    when (this) {
        DeviceType.TAG_B810 -> HBDeviceType.TAG_B810
        DeviceType.TAG_GO_SUN -> HBDeviceType.TAG_GO_SUN
    }
