/*
 * Converts between a millisecond timestamp and the whole-seconds value held in a B810
 * configuration-service characteristic, so callers of this CharacteristicWriter work in
 * milliseconds. The characteristic and service entities say where the value lives. Decode and
 * encode undo each other except for the sub-second part that encoding drops.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.CharacteristicWriter
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping
import java.util.concurrent.TimeUnit

internal class DateTimeInteractor(bleProcessor: BleProcessor) : CharacteristicWriter<Long> {

	override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

	override val characteristic = BleGattEntity(
		name = "B810.ConfigurationService.Characteristic.DateTime",
		uuid = ServiceDefinitions.B810Config.B810SecurityPinFactory.DateTimeCharacteristicV1().uuid
	)

	override val service = BleGattEntity(
		name = "B810.ConfigurationService",
		uuid = ServiceDefinitions.B810Config.configurationService.uuid
	)

	// The device exchanges the timestamp as unsigned seconds.
	override fun decode(data: ByteArray) = TimeUnit.SECONDS.toMillis(data.toType(UInt::class).toLong())

	/**
	 * Sub-second precision is lost by truncation: 1500 ms becomes 1 second, which decode turns
	 * back into 1000 ms. toInt keeps only the low 32 bits of the seconds count.
	 */
	override fun encode(millis: Long) = TimeUnit.MILLISECONDS.toSeconds(millis).toInt().toUInt().toByteArray()

}
