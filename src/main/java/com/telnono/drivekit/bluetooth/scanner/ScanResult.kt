package com.telnono.drivekit.bluetooth.scanner

import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * One sighting of an advertising device: its address, when and how strong, and the tag it is, if
 * its advertisement is a tag's.
 */
interface ScanResult {
    val mac: String
    val timestamp: Long
    /**
     * Null for advertisements that are not a tag's, so callers must check before using tag data.
     */
    val device: DeviceInfo?
    val rssi: Int
}
