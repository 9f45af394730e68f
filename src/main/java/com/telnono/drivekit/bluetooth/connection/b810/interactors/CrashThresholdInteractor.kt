/*
 * Pairs the crash threshold characteristic of the driving service with a writer that converts
 * threshold lists to bytes and back. encode packs each value as two little-endian bytes in list
 * order, and decode reads four two-byte values from the first eight bytes in that same order. The
 * processor is reached through a delegate built from the constructor argument.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.GattManager
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions.DrivingService
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.UShort

class CrashThresholdInteractor(bleProcessor: GattManager) : CharacteristicWriter<List<UShort>> {

    override val characteristic = BleGattEntity(
        "B810.DrivingService.Characteristic.CrashThresholdRetrofit",
        DrivingService.Characteristic.CrashThresholdRetrofit().uuid
    )
    override val service = BleGattEntity("B810.DrivingService", DrivingService.uuid)

    override val processor: GattManager by WeakReferenceDelegateUnwrapping(bleProcessor)

    override fun encode(value: List<UShort>): ByteArray {
        // Two bytes per value, so [1u, 2u] gives a four-byte buffer and an empty list gives an
        // empty array.
        val buffer = ByteBuffer.allocate(value.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // toShort keeps all 16 bits, so 65535u is written as FF FF and 258u as 02 01.
        value.forEach { buffer.putShort(it.toShort()) }
        return buffer.array()
    }

    /**
     * Bytes past the eighth are ignored, so longer data still yields exactly four values.
     */
    override fun decode(data: ByteArray): List<UShort> {
        // The order here must match the order callers pass to encode, since both sides use the
        // list position; data shorter than 8 bytes makes copyOfRange throw.
        val accelerationLongitudinal = data.copyOfRange(0, 2).toType(UShort::class)
        val accelerationLateral = data.copyOfRange(2, 4).toType(UShort::class)
        val brakingLongitudinal = data.copyOfRange(4, 6).toType(UShort::class)
        val corneringLateral = data.copyOfRange(6, 8).toType(UShort::class)

        return listOf(
            accelerationLongitudinal,
            accelerationLateral,
            brakingLongitudinal,
            corneringLateral
        )
    }
}
