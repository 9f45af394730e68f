/*
 * Reads the firmware information characteristic of the device information service and turns its
 * text payload into a Version. The interactor supplies only the processor, the two GATT entity
 * descriptions and the decoding step. Issuing the read and delivering the result are left to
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

internal class FirmwareVersionInteractor(bleProcessor: BleProcessor) : BleCallbackInteractor<Version> {

	override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

	override val characteristic = BleGattEntity(
		name = "B810.DeviceInformationService.Characteristic.DeviceFirmwareInfo",
		uuid = ServiceDefinitions.DeviceInformationServiceDefinition.Characteristics.FirmwareInfoCharacteristic().uuid
	)

	override val service = BleGattEntity(
		name = "B810.DeviceInformationService.uuid",
		uuid = ServiceDefinitions.DeviceInformationServiceDefinition.deviceInformationService.uuid
	)

	/**
	 * The payload is converted to a String first and passed unchanged to the Version constructor.
	 */
	override fun decode(data: ByteArray) = Version(data.toType(String::class))

}
