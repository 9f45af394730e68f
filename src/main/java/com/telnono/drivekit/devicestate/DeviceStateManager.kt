package com.telnono.drivekit.devicestate

/**
 * The device settings the heartbeat reports.
 */
interface DeviceStateManager {

    /** Whether the system's battery saver is on. */
    val isPowerSaveModeEnabled: Boolean

    /** Whether this app is exempt from battery optimizations. */
    val isIgnoringBatteryOptimizations: Boolean

    /** Free space on the data partition, in megabytes (10^6 bytes). */
    val freeDiskSpace: Double

    /** Whether the active network reaches the internet. */
    fun hasNetworkConnection(): Boolean

    /** Whether the active network is a Wi-Fi one. */
    fun isConnectedToWifi(): Boolean
}
