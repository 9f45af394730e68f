package com.telnono.drivekit.bluetooth.interactor

import com.telnono.drivekit.bluetooth.model.BleGattEntity

/**
 * The characteristic an interactor works on, and the service holding it.
 */
interface GattTarget {
    /**
     * Must belong to service; discovery looks it up in that service.
     */
    val characteristic: BleGattEntity
    val service: BleGattEntity
}
