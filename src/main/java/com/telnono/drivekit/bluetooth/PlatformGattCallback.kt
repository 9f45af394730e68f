package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

/**
 * Android's GATT callback handing each event to [callback], with the platform gatt wrapped once
 * as a [GattConnection]. Values come from the newer callbacks, or from the attribute on systems
 * that only call the older ones.
 */
internal class PlatformGattCallback(private val callback: GattCallback) : BluetoothGattCallback() {

    @Volatile
    private var wrapper: BluetoothGattWrapper? = null

    fun wrap(gatt: BluetoothGatt): BluetoothGattWrapper =
        wrapper?.takeIf { it.isWrapping(gatt) } ?: (gatt.toWrapper() as BluetoothGattWrapper).also { wrapper = it }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val connection = wrap(gatt)
        val state = if (status == BluetoothGatt.GATT_SUCCESS) newState else BluetoothProfile.STATE_DISCONNECTED
        callback.onConnectionStateChanged(connection, state)
        if (state == BluetoothProfile.STATE_CONNECTED) {
            callback.onConnectionEstablished(connection)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        callback.onServicesDiscovered(wrap(gatt), status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        val connection = wrap(gatt)
        connection.characteristicValue = value
        callback.onCharacteristicRead(connection, characteristic, status)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        callback.onCharacteristicWrite(wrap(gatt), characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val connection = wrap(gatt)
        connection.lastValue = value
        callback.onCharacteristicChanged(connection, characteristic, value)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }

    @Suppress("DEPRECATION")
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        callback.onDescriptorWrite(wrap(gatt), descriptor, status, descriptor.value ?: ByteArray(0))
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
        callback.onDescriptorRead(wrap(gatt), descriptor, status)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        onDescriptorRead(gatt, descriptor, status, descriptor.value ?: ByteArray(0))
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        callback.onMtuChanged(wrap(gatt), mtu, status)
    }

    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        callback.onPhyUpdate(wrap(gatt), txPhy, rxPhy)
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        callback.onReadRemoteRssi(wrap(gatt), rssi, status)
    }
}
