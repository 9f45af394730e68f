package com.telnono.drivekit.bluetooth.model

/**
 * The models of Bluetooth device DriveKit works with.
 */
enum class DeviceType {
    /**
     * ScanListener.deviceTypeOf maps majors below 0x800 here and higher ones to TAG_GO_SUN.
     */
    TAG_B810,
    TAG_GO_SUN
}
