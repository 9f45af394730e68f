package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.model.DeviceType

/**
 * What the heartbeat reads of the BLE connection manager: the Bluetooth permission and the
 * known tags.
 */
interface BleManager {

    val hasBluetoothPermission: Boolean

    /**
     * Any Device may lack its MAC address, frame version or serials, so each field needs a null
     * check.
     */
    val devices: List<Device>

    fun isPaired(device: Device): Boolean

    /**
     * A known tag, with the identifiers it reports.
     */
    data class Device(
        val macAddress: String?,
        val deviceType: DeviceType,
        val frameVersion: Int?,
        val serial: String?,
        val debugSerial: String?,
    )
}
