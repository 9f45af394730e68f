/*
 * Parses raw advertisement bytes into a DeviceInfo using ScanListener's field readers. Bytes that
 * ScanListener does not accept as a beacon give null.
 */
package com.telnono.drivekit.extensions

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.scanner.ScanListener

internal fun ByteArray.parseDevice(macAddress: String): DeviceInfo? {
    if (!ScanListener.isBeacon(this)) {
        return null
    }
    val deviceId = ScanListener.deviceIdOf(this)
    val major = ScanListener.majorOf(this)

    // Both timestamps are 0 and tagName is a constant, so callers must set their own timing.
    return DeviceInfo(
        deviceId = deviceId,
        major = major,
        type = ScanListener.deviceTypeOf(major),
        minor = ScanListener.minorOf(this),
        mac = macAddress,
        tagName = "B810736B-11FC-85C3-1762-80DF658F0B31",
        lastUpdate = 0L,
        firstDetection = 0L
    )
}
