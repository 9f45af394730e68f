/*
 * Holds a device status snapshot that Moshi serializes through a generated adapter. Battery level
 * and free disk space are kept out of JSON and sent instead as two-decimal strings derived when
 * the object is built. Motion sampling frequencies default to one zeroed entry per sampling sensor
 * frequency.
 */
package com.telnono.drivekit.network.model

import com.telnono.drivekit.extensions.sensorNameOf
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The string fields are computed only at construction, so assigning batteryLevel afterwards leaves
 * batteryLevelStr unchanged; for example, batteryLevel 87 becomes 87 / 100f = 0.87, written as
 * "0.87".
 */
@JsonClass(generateAdapter = true)
data class HBDeviceInformation(
    @Json(name = "mode")
    val mode: HBConfigurationMode,
    @Json(name = "environment")
    val environment: HBEnvironment,
    @Transient
    var batteryLevel: Int = 0,
    @Json(name = "batteryState")
    val batteryState: HBBatteryState,
    @Json(name = "isConnectedToInternet")
    val isConnectedToInternet: Boolean,
    @Json(name = "isWiFiOn")
    val isWiFiOn: Boolean,
    @Json(name = "permissions")
    val permissions: HBDevicePermissions,
    @Json(name = "platforms")
    val platforms: HBDevicePlatforms,
    @Transient
    val freeDiskSpace: Double = 0.0,
    @Json(name = "networkDataUsage")
    val networkDataUsage: HBDeviceNetworkDataUsage,
    @Json(name = "motionSamplingFrequencies")
    var motionSamplingFrequencies: List<HBSamplingFrequencyInfo> =
        SamplingSensor.FREQUENCIES.map { HBSamplingFrequencyInfo(sensorNameOf(it), 0.0, 0L, 0L) },

    @Json(name = "batteryLevel")
    val batteryLevelStr: String = "%.2f".format(batteryLevel / 100f),
    @Json(name = "freeDiskSpace")
    val freeDiskSpaceStr: String = "%.2f".format(freeDiskSpace)
)
