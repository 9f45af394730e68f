package com.telnono.drivekit.bluetooth.model

import java.util.UUID

/**
 * A named Bluetooth attribute.
 *
 * @param name The name of the attribute.
 * @param uuid The Bluetooth UUID of the attribute.
 */
data class BleGattEntity(val name: String, val uuid: UUID)
