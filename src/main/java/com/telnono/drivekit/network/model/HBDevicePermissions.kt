/*
 * Heartbeat flags for the bluetooth, location and activity permissions.
 */
package com.telnono.drivekit.network.model

data class HBDevicePermissions(
    val bluetooth: Boolean,
    val location: Boolean,
    val activity: Boolean
)
