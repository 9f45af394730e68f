/*
 * Operating system and SDK version strings reported in a heartbeat.
 */
package com.telnono.drivekit.network.model

data class HBDevicePlatforms(
    val osVersion: String,
    val sdkVersion: String
)
