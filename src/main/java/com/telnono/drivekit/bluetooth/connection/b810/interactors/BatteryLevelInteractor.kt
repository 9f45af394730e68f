/*
 * Exposes the battery service's battery-level characteristic as an Int through ValueInteractor.
 * decode converts the raw byte, and the entities declared here locate the characteristic.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.ValueInteractor
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping
import kotlin.UByte

class BatteryLevelInteractor(bleProcessor: BleProcessor) : ValueInteractor<Int> {
    override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)
    override fun decode(data: ByteArray): Int {
        // Reading the byte as UByte before toInt keeps the result in 0..255 rather than
        // sign-extending it, so the raw byte 0xC8 gives 200, not -56.
        return data.toType(UByte::class).toInt()
    }

    override val characteristic: BleGattEntity =
        BleGattEntity("B810.BatteryService.Characteristic.BatteryLevel",
            ServiceDefinitions.BatteryService.Characteristic.BatteryLevel().uuid)
    override val service = BleGattEntity("B810.BatteryService", ServiceDefinitions.BatteryService.uuid)
}
