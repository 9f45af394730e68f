/*
 * Converts between a list of unsigned 16-bit crash trigger thresholds and the byte payload of a
 * driving-service characteristic, and gives the CharacteristicWriter contract its service,
 * characteristic and processor. encode takes a list of any length, while decode always reads
 * exactly six values from the first twelve bytes. Extra bytes are ignored, and fewer than twelve
 * makes copyOfRange throw.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class CrashTriggerThresholdsInteractor(
    bleProcessor: BleProcessor
) : CharacteristicWriter<List<UShort>> {

    override val characteristic =
        BleGattEntity(
            "B810.DrivingService.Characteristic.CrashTriggerThresholds",
            ServiceDefinitions.DrivingService.Characteristic.CrashTriggerThresholds().uuid
        )

    override val service =
        BleGattEntity("B810.DrivingService", ServiceDefinitions.DrivingService.uuid)

    /**
     * The constructor's bleProcessor is not kept as a plain field; processor is read through
     * WeakReferenceDelegateUnwrapping.
     */
    override val processor by WeakReferenceDelegateUnwrapping(bleProcessor)

    // Writes each threshold as a little-endian 16-bit value.
    override fun encode(value: List<UShort>): ByteArray {
        // Each threshold takes two bytes, so six thresholds allocate 12 bytes, and an empty list
        // yields an empty array.
        val buffer = ByteBuffer.allocate(value.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (threshold in value) {
            // toShort keeps the bit pattern, so 65535u is written as bytes FF FF with no overflow
            // error.
            buffer.putShort(threshold.toShort())
        }
        return buffer.array()
    }

    // The payload holds six consecutive 16-bit thresholds.
    override fun decode(data: ByteArray): List<UShort> =
        listOf(
            data.copyOfRange(0, 2).toType(UShort::class),
            data.copyOfRange(2, 4).toType(UShort::class),
            data.copyOfRange(4, 6).toType(UShort::class),
            data.copyOfRange(6, 8).toType(UShort::class),
            data.copyOfRange(8, 10).toType(UShort::class),
            data.copyOfRange(10, 12).toType(UShort::class)
        )
}
