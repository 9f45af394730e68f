/*
 * Captures one DeviceInfo at construction and passes it to a new FirmwareUpdater on every
 * invocation, so callers never share an instance.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.connection.nordic.FirmwareUpdater
import com.telnono.drivekit.bluetooth.model.DeviceInfo

/**
 * Factory method to build a new [FirmwareUpdater].
 */
class NordicConnectionFactory(private val device: DeviceInfo) : () -> FirmwareUpdater {
    override fun invoke(): FirmwareUpdater {
        return FirmwareUpdater(device)
    }
}
