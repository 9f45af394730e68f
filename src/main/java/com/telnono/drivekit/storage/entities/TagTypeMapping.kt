/*
 * Maps device types both ways between the Bluetooth model and the stored DeviceEntityType.
 * TAG_B810 and TAG_GO_SUN map to their same-named constants, and DeviceMapping uses both
 * functions.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.bluetooth.model.DeviceType

internal fun DeviceEntityType.toBluetoothTag(): DeviceType =
    when (this) {
        DeviceEntityType.TAG_B810 -> DeviceType.TAG_B810
        DeviceEntityType.TAG_GO_SUN -> DeviceType.TAG_GO_SUN
    }

internal fun DeviceType.toEntity(): DeviceEntityType =
    when (this) {
        DeviceType.TAG_B810 -> DeviceEntityType.TAG_B810
        DeviceType.TAG_GO_SUN -> DeviceEntityType.TAG_GO_SUN
    }
