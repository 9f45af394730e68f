package com.telnono.drivekit.bluetooth.model

/**
 * The kinds of device a [DeviceType] belongs to.
 */
enum class DeviceFamily {
    /**
     * The only family, since every DeviceType here is a tag.
     */
    TAG
}
