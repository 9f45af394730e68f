/*
 * Decodes a configuration-service characteristic as a UByte code and maps it to a DeviceModel, so
 * callers get a typed model instead of a raw number. Only the GATT locations and the decode step
 * are defined here; everything else comes from ValueInteractor, using the processor,
 * characteristic and service below.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.DeviceModel
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.ValueInteractor
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

internal class DeviceModelInteractor(bleProcessor: BleProcessor) : ValueInteractor<DeviceModel> {

	override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

	override val characteristic = BleGattEntity(
		name = "B810.ConfigurationService.Characteristic.DateTime",
		uuid = ServiceDefinitions.B810Config.B810SecurityPinFactory.DateTimeCharacteristicV2().uuid
	)

	override val service = BleGattEntity(
		name = "B810.ConfigurationService",
		uuid = ServiceDefinitions.B810Config.configurationService.uuid
	)

	// Unmatched codes map to UNKNOWN.
	override fun decode(data: ByteArray) =
		DeviceModel.all().firstOrNull { it.value == data.toType(UByte::class) } ?: DeviceModel.UNKNOWN
}
