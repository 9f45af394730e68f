/*
 * Reads and writes one unsigned byte on the MEMS service's accelerometer-calibration
 * characteristic. decode and encode convert between raw bytes and UByte with the octokit
 * extensions, and the characteristic and service entities give the GATT location required by
 * CharacteristicWriter.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping
import kotlin.UByte

class AccelerometerCalibrationInteractor(bleProcessor: BleProcessor) : CharacteristicWriter<UByte> {
    override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

    /**
     * decode and encode should stay symmetric, so that a calibration value that is written reads
     * back as the same UByte.
     */
    override fun decode(data: ByteArray): UByte {
        return data.toType(UByte::class)
    }

    override fun encode(data: UByte): ByteArray {
        return data.toByteArray()
    }

    /**
     * The first BleGattEntity argument is a readable label; only the UUID from ServiceDefinitions
     * identifies the characteristic.
     */
    override val characteristic =
        BleGattEntity("B810.MEMSService.Characteristic.AccelerometerCalibration",
            ServiceDefinitions.MemsService.Characteristic.AccelerometerCalibration().uuid)
    override val service = BleGattEntity("B810.MEMSService", ServiceDefinitions.MemsService.uuid)
}
