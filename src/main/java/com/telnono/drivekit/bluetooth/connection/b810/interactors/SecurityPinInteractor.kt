/*
 * Reads and writes the security PIN characteristic of the B810 configuration service as an
 * unsigned 16-bit value, following the CharacteristicWriter contract. The processor is held
 * through a weak-reference delegate. The interface's decode and encode call the public helpers,
 * which use the toType and toByteArray extensions.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

class SecurityPinInteractor(bleProcessor: BleProcessor) : CharacteristicWriter<UShort> {

	override val characteristic = BleGattEntity("B810.ConfigurationService.Characteristic.SecurityPin", ServiceDefinitions.B810Config.Characteristic.B810SecurityPinBuilder().build())

	override val service = BleGattEntity("B810.ConfigurationService", ServiceDefinitions.B810Config.build())

	override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

	/**
	 * Passes straight to decodeShort, so the interface path and direct callers get the same
	 * conversion.
	 */
	override fun decode(bytes: ByteArray): UShort {
		return decodeShort(bytes)
	}

	fun decodeShort(data: ByteArray): UShort {
		return data.toType(UShort::class)
	}

	/**
	 * Passes straight to encodeShort, so any change to the byte layout belongs in that helper.
	 */
	override fun encode(value: UShort): ByteArray {
		return encodeShort(value)
	}

	fun encodeShort(value: UShort): ByteArray {
		return value.toByteArray()
	}

}
