/*
 * Lets callers write and read a UShort crash id on the B810 memory service's
 * request-specific-crash-id characteristic. The CharacteristicWriter contract takes service,
 * characteristic and processor from the overrides here. Only the conversion between the id and
 * bytes is defined in this class.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

internal class SpecificCrashIdInteractor(bleProcessor: BleProcessor) : CharacteristicWriter<UShort> {

    /**
     * Pairs a readable name with the UUID, which is taken from a ReqSpecificCrashId instance built
     * once when the interactor is constructed.
     */
    override val characteristic =
        BleGattEntity(
            "B810.MemoryService.Characteristic.ReqSpecificCrashID",
            ServiceDefinitions.MemoryService.Characteristic.ReqSpecificCrashId().uuid
        )

    override val service = BleGattEntity("B810.MemoryService", ServiceDefinitions.MemoryService.uuid)

    // Held weakly so the interactor does not keep the processor alive.
    override val processor by WeakReferenceDelegateUnwrapping(bleProcessor)

    /**
     * Any change to the byte layout here must be mirrored in decode so that an id written reads
     * back unchanged.
     */
    override fun encode(value: UShort): ByteArray {
        return value.toByteArray()
    }

    override fun decode(data: ByteArray): UShort {
        return data.toType()
    }
}
