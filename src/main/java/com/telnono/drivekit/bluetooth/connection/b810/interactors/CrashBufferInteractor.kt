/*
 * Describes the crash buffer data characteristic of the memory service and hands every byte read
 * from it back unchanged, so callers receive the raw payload with no parsing.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions.MemoryService
import com.telnono.drivekit.bluetooth.interactor.ValueInteractor
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

/**
 * Reads the raw content of the crash buffer characteristic of the B810 memory service.
 */
class CrashBufferInteractor(bleProcessor: BleProcessor) : ValueInteractor<ByteArray> {

    /**
     * The label and the uuid together identify which characteristic the processor reads.
     */
    override val characteristic = BleGattEntity(
        "B810.MemoryService.Characteristic.CrashBufferData",
        MemoryService.Characteristic.CrashBufferData().uuid
    )
    override val service = BleGattEntity("B810.MemoryService", MemoryService.uuid)

    override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

    /**
     * Identity decode: an empty read yields an empty array rather than an error.
     */
    override fun decode(data: ByteArray): ByteArray = data
}
