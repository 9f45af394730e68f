/*
 * A closed set of anomalies the SDK can report. Five of them carry the affected BLE device, and
 * Battery also carries its level. NtpOutOfSync and RootPermission carry no device.
 */
package com.telnono.drivekit.network.model

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * Anomaly reported to the backend through [com.telnono.drivekit.network.NetworkService.reportAnomaly].
 */
sealed class NetworkAnomaly {
    class Accelerometer(val device: DeviceInfo) : NetworkAnomaly()
    class Battery(val device: DeviceInfo, val level: Int) : NetworkAnomaly()
    class Calibration(val device: DeviceInfo) : NetworkAnomaly()
    class DateOutOfSync(val device: DeviceInfo) : NetworkAnomaly()
    class Memory(val device: DeviceInfo) : NetworkAnomaly()

    /**
     * Both dates as ISO 8601 text.
     */
    class NtpOutOfSync(val localDate: String, val ntpDate: String) : NetworkAnomaly()
    /**
     * A single object, since it carries no data.
     */
    object RootPermission : NetworkAnomaly()
}
