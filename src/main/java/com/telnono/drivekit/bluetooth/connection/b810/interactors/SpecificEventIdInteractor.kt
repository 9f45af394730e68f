/*
 * Lets callers write and read a UShort event id on the B810 memory service's
 * request-specific-event-id characteristic. Encoding and decoding are defined here, so written and
 * read values share one byte form. getDiagnosticStatus reads this same characteristic rather than
 * a separate one and passes the decoded UShort on to the caller.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

internal class SpecificEventIdInteractor(bleProcessor: BleProcessor) : CharacteristicWriter<UShort> {

    override val characteristic =
        BleGattEntity(
            "B810.MemoryService.Characteristic.ReqSpecificEventID",
            ServiceDefinitions.MemoryService.Characteristic.ReqSpecificEventId().uuid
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

    /**
     * The diagnostic status word the tag gives back once diagnostics were asked for.
     */
    fun getDiagnosticStatus(callback: (Result<UShort>) -> Unit) = read(callback = callback)
}
