/*
 * Maps a single unsigned 16-bit current speed to and from the payload of a B810
 * configuration-service characteristic, and gives the CharacteristicWriter contract its service,
 * characteristic and processor. encode and decode both rely on octokit's toByteArray and toType
 * extensions, so the payload's byte order and length come from those helpers.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

internal class CurrentSpeedInteractor(
    bleProcessor: BleProcessor
) : CharacteristicWriter<UShort> {

    /**
     * The characteristic and service UUIDs both come from ServiceDefinitions.B810Config.
     */
    override val characteristic =
        BleGattEntity(
            name = "B810.ConfigurationService.Characteristic.CurrentSpeed",
            uuid = ServiceDefinitions.B810Config.Characteristic.CurrentSpeed().uuid
        )

    override val service =
        BleGattEntity(
            name = "B810.ConfigurationService",
            uuid = ServiceDefinitions.B810Config.uuid
        )

    /**
     * processor is read through WeakReferenceDelegateUnwrapping rather than stored as a plain
     * field.
     */
    override val processor by WeakReferenceDelegateUnwrapping(bleProcessor)

    override fun encode(value: UShort): ByteArray =
        value.toByteArray()

    override fun decode(data: ByteArray): UShort =
        data.toType(UShort::class)
}
