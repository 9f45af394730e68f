package com.telnono.drivekit.bluetooth.interactor

import android.bluetooth.BluetoothGattService
import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.model.BleTarget

/**
 * What the GATT writers work with: the processor running the operations and the target they act on.
 *
 * @param T The type of the values written.
 */
interface GattOperations<T> {

    val gatt: BleProcessor

    /**
     * Only target.service is used here; the characteristic is left to the implementer.
     */
    val target: GattTarget

    /**
     * Discovers the services of the connection and gives back the target's service.
     */
    fun discoverServices(priority: BleTarget = BleTarget.DEFAULT, callback: (Result<BluetoothGattService>) -> Unit) =
        gatt.discoverService(target.service, priority, callback)
}
