/*
 * Base class for hearing one connection's GATT events. Every method is a no-op, so a subclass such
 * as GattManager's callback overrides only what it needs. Characteristic write, descriptor write
 * and characteristic change each come in a deprecated form without the value and in a form that
 * carries it. Overriding one form does not catch calls made to the other.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * GATT events of one connection, with the connection as a [GattConnection]. Every event does
 * nothing unless overridden. A read's value is the connection's characteristicValue.
 */
abstract class GattCallback {
    /**
     * Unlike most events here, this one never gets a null connection.
     */
    open fun onConnectionEstablished(gatt: GattConnection) {}

    open fun onConnectionStateChanged(gatt: GattConnection?, newState: Int) {}

    open fun onConnectionParametersChanged(gatt: GattConnection?, interval: Int, latency: Int, timeout: Int) {}

    @Deprecated("Deprecated in Java")
    open fun onDescriptorWrite(gatt: GattConnection?, descriptor: BluetoothGattDescriptor?, status: Int) {}

    open fun onDescriptorWrite(gatt: GattConnection, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {}

    open fun onServicesDiscovered(gatt: GattConnection?, status: Int) {}

    open fun onPhyUpdate(gatt: GattConnection?, txPhy: Int, rxPhy: Int) {}

    open fun onConnectionParametersUpdated(gatt: GattConnection?, interval: Int, latency: Int, timeout: Int) {}

    open fun onMtuChanged(gatt: GattConnection?, mtu: Int, status: Int) {}

    /**
     * Carries the written value with the characteristic; GattManager matches writes through this
     * form only.
     */
    open fun onCharacteristicWrite(gatt: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {}

    @Deprecated("Deprecated in Java")
    open fun onCharacteristicWrite(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?, status: Int) {}

    open fun onDescriptorRead(gatt: GattConnection?, descriptor: BluetoothGattDescriptor?, status: Int) {}

    open fun onCharacteristicChanged(gatt: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray) {}

    open fun onCharacteristicRead(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?, status: Int) {}

    @Deprecated("Deprecated in Java")
    open fun onCharacteristicChanged(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?) {}

    open fun onReadRemoteRssi(gatt: GattConnection?, rssi: Int, status: Int) {}
}
