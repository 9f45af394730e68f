package com.telnono.drivekit.storage.entities

/**
 * The stored model of a Bluetooth device; [value] equals the constant's name.
 */
enum class DeviceEntityType(val value: String) {
    /**
     * Changing a value string leaves rows stored with the old one unmatched.
     */
    TAG_B810("TAG_B810"),
    TAG_GO_SUN("TAG_GO_SUN")
}
