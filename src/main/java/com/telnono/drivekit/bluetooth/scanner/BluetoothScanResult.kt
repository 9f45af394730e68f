/*
 * The concrete ScanResult that BleScanner hands its listeners, one for each sighting.
 */
package com.telnono.drivekit.bluetooth.scanner

import com.telnono.drivekit.bluetooth.model.DeviceInfo

data class BluetoothScanResult(
    override val mac: String,
    override val timestamp: Long,
    override val device: DeviceInfo?,
    override val rssi: Int
) : ScanResult
