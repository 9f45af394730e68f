/*
 * Converts an Android ScanResult into a BluetoothScanResult.
 */
package com.telnono.drivekit.extensions

import android.bluetooth.le.ScanResult
import android.os.SystemClock
import com.telnono.drivekit.bluetooth.scanner.BluetoothScanResult
import java.util.concurrent.TimeUnit

/**
 * timestampNanos counts from boot, so wall-clock time is rebuilt as now minus the time since boot
 * plus the scan offset. A missing scan record gives a null device.
 */
internal fun ScanResult.toBluetoothScanResult() = BluetoothScanResult(
    mac = device.address,
    timestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + TimeUnit.NANOSECONDS.toMillis(timestampNanos),
    device = scanRecord?.bytes?.parseDevice(device.address),
    rssi = rssi
)
