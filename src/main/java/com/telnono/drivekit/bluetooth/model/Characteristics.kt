/*
 * Pairs a dotted name with the hardware-info characteristic's UUID, taken from the service
 * definitions.
 */
package com.telnono.drivekit.bluetooth.model

import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions

/**
 * Named characteristics the connections read by name.
 */
object Characteristics {
    object DeviceInformation {
        /**
         * The UUID is read from ServiceDefinitions, so a change there reaches this entry too.
         */
        val HARDWARE_VERSION = BleGattEntity(
            "B810.DeviceInformationService.Characteristic.DeviceHardwareInfo",
            ServiceDefinitions.DeviceInformationServiceDefinition.Characteristics.HardwareInfoCharacteristic().uuid
        )
    }
}
