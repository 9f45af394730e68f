/*
 * Turns raw payloads from the MEMS service's accelerometer-data characteristic into
 * AccelerationSample values. decode splits each payload into three axes, and the characteristic
 * and service entities tell ValueInteractor where the value is read.
 */
package com.telnono.drivekit.bluetooth.connection.b810.interactors

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.tag.ServiceDefinitions
import com.telnono.drivekit.bluetooth.interactor.ValueInteractor
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.propertydelegates.WeakReferenceDelegateUnwrapping

class AccelerometerDataInteractor(bleProcessor: BleProcessor) :
    ValueInteractor<AccelerationSample> {
    override val processor: BleProcessor by WeakReferenceDelegateUnwrapping(bleProcessor)

    // Three consecutive 16-bit values, one per axis
    override fun decode(data: ByteArray): AccelerationSample {
        // The payload needs at least six bytes, because copyOfRange throws on a shorter array.
        // Each Short is widened without scaling, so a raw -512 becomes -512.0.
        return AccelerationSample(
            data.copyOfRange(0, 2).toType(Short::class).toDouble(),
            data.copyOfRange(2, 4).toType(Short::class).toDouble(),
            data.copyOfRange(4, 6).toType(Short::class).toDouble()
        )
    }

    override val characteristic =
        BleGattEntity("B810.MEMSService.Characteristic.AccelerometerData",
            ServiceDefinitions.MemsService.Characteristic.AccelerometerData().uuid)
    /**
     * The MemsService UUID is the same one the calibration interactor targets.
     */
    override val service = BleGattEntity("B810.MEMSService.uuid", ServiceDefinitions.MemsService.uuid)
}
