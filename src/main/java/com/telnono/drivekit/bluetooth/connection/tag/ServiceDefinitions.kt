package com.telnono.drivekit.bluetooth.connection.tag

import java.util.UUID

/**
 * The GATT services and characteristics of a tag. Battery and device information are the standard
 * Bluetooth ones; the others are the tag's own.
 */
object ServiceDefinitions {

    /** A characteristic definition; each one is built to read its [uuid]. */
    abstract class CharacteristicDefinition(val uuid: UUID)

    /**
     * Holds only the service UUID; its characteristics are defined apart from it.
     */
    class ServiceEntry(val uuid: UUID)

    /**
     * The Bluetooth base UUID with a 16-bit assigned number, e.g. 0x180F gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private fun standard(id: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))

    /**
     * Tag UUIDs share one base and differ only in the four hex digits after b810, e.g. 0x0104
     * gives b8100104-7a3e-4c1d-9f25-6b0c2d8e4a10.
     */
    private fun tag(id: Int): UUID = UUID.fromString("b810%04x-7a3e-4c1d-9f25-6b0c2d8e4a10".format(id))

    object B810Config {
        val uuid: UUID = tag(0x0100)

        val configurationService = ServiceEntry(uuid)

        /**
         * Gives the same UUID as uuid.
         */
        fun build(): UUID = uuid

        object Characteristic {
            class CurrentSpeed : CharacteristicDefinition(tag(0x0104))

            class B810SecurityPinBuilder {
                /**
                 * A new UUID on each call; UUIDs compare by value, so it still equals any other
                 * tag(0x0101).
                 */
                fun build(): UUID = tag(0x0101)
            }
        }

        object B810SecurityPinFactory {
            /** Date and time of the tag, in seconds */
            class DateTimeCharacteristicV1 : CharacteristicDefinition(tag(0x0102))

            /** Status codes of the tag's accelerometer and memory, see DeviceModel */
            class DateTimeCharacteristicV2 : CharacteristicDefinition(tag(0x0103))
        }
    }

    object DeviceInformationServiceDefinition {
        val deviceInformationService = ServiceEntry(standard(0x180A))

        object Characteristics {
            // Standard Firmware Revision String, read as a UTF-8 string.
            class FirmwareInfoCharacteristic : CharacteristicDefinition(standard(0x2A26))

            // Standard Hardware Revision String.
            class HardwareInfoCharacteristic : CharacteristicDefinition(standard(0x2A27))
        }
    }

    object BatteryService {
        val uuid: UUID = standard(0x180F)

        object Characteristic {
            // Standard Battery Level: one byte, a percentage from 0 to 100.
            class BatteryLevel : CharacteristicDefinition(standard(0x2A19))
        }
    }

    object MemsService {
        val uuid: UUID = tag(0x0200)

        object Characteristic {
            class AccelerometerData : CharacteristicDefinition(tag(0x0201))

            class AccelerometerCalibration : CharacteristicDefinition(tag(0x0202))
        }
    }

    object MemoryService {
        val uuid: UUID = tag(0x0300)

        object Characteristic {
            class ReqSpecificCrashId : CharacteristicDefinition(tag(0x0301))

            /** Also gives back the diagnostic status word once diagnostics were asked for */
            class ReqSpecificEventId : CharacteristicDefinition(tag(0x0302))

            class EventBufferDataITA : CharacteristicDefinition(tag(0x0303))

            class CrashBufferData : CharacteristicDefinition(tag(0x0304))
        }
    }

    object DrivingService {
        val uuid: UUID = tag(0x0400)

        object Characteristic {
            class CrashTriggerThresholds : CharacteristicDefinition(tag(0x0401))

            class CrashThresholdRetrofit : CharacteristicDefinition(tag(0x0402))
        }
    }
}
