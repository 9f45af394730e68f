/*
 * Follows the firmware reader's pattern, but for the hardware information characteristic: the
 * device information service is queried, and the returned bytes are decoded as text into a
 * Version. Only the GATT locations and the decode step live here; the request flow comes from
 * BleCallbackInteractor.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.BleCallbackInteractor
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.common.Version
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

internal class HardwareVersionInteractor(bleProcessor: BleProcessor) : BleCallbackInteractor<Version> {

	/**
	 * Resolved through the delegate on every access instead of being stored as a plain field.
	 */
	override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

	override val characteristic = BleGattEntity(
		name = "B810.DeviceInformationService.Characteristic.DeviceHardwareInfo",
		uuid = ServiceDefinitions.DeviceInformationServiceDefinition.Characteristics.HardwareInfoCharacteristic().uuid
	)

	override val service = BleGattEntity(
		name = " B810.DeviceInformationService.uuid",
		uuid = ServiceDefinitions.DeviceInformationServiceDefinition.deviceInformationService.uuid
	)

	override fun decode(data: ByteArray) = Version(data.toType(String::class))
}
