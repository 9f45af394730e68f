/*
 * Wraps a platform BluetoothGatt so that callers can use it as a GattConnection.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothGatt

internal fun BluetoothGatt.toWrapper(): GattConnection {
    return BluetoothGattWrapper(this)
}
