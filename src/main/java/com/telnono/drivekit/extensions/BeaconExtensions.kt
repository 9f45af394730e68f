/*
 * Converts an AltBeacon Beacon into the SDK's DeviceInfo and BluetoothScanResult models.
 * toScanResult wraps the device from toBluetoothDevice with address, timestamp and RSSI, and
 * scanResultOrNull drops results whose device is null.
 */
package com.telnono.drivekit.extensions

import com.telnono.drivekit.bluetooth.connection.tag.BeaconIdCodec
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.scanner.BluetoothScanResult
import com.telnono.drivekit.bluetooth.scanner.ScanListener
import org.altbeacon.beacon.Beacon

internal fun Beacon.toBluetoothDevice(): DeviceInfo? {
    // Beacons whose last raw packet ScanListener rejects map to no device.
    if (!ScanListener.isBeacon(lastPacketRawBytes))
        return null

    // The first identifier becomes the upper-cased tagName, and a beacon with no identifiers maps
    // to no device.
    val identifier = identifiers.firstOrNull() ?: return null

    // id2 and id3 give major and minor, which are encoded together into deviceId.
    val major = id2.toInt()
    val minor = id3.toInt()

    // A new device starts with lastUpdate and firstDetection both set to the last cycle detection
    // time.
    return DeviceInfo(
        deviceId = BeaconIdCodec.encode(major, minor),
        type = ScanListener.deviceTypeOf(major),
        major = major,
        minor = minor,
        mac = bluetoothAddress,
        tagName = identifier.toString().uppercase(),
        lastUpdate = lastCycleDetectionTimestamp,
        firstDetection = lastCycleDetectionTimestamp
    )
}

internal fun Beacon.toScanResult() = BluetoothScanResult(
    mac = bluetoothAddress,
    timestamp = lastCycleDetectionTimestamp,
    device = toBluetoothDevice(),
    rssi = rssi
)

/**
 * The scan result, or null when the beacon maps to no device (see toBluetoothDevice).
 */
internal fun Beacon.scanResultOrNull(): BluetoothScanResult? = toScanResult().takeIf { it.device != null }
