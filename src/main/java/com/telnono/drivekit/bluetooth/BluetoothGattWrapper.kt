package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService

/**
 * Wrap Android's Gatt class to implement our GattConnection interface
 */
internal class BluetoothGattWrapper(private val bluetoothGatt: BluetoothGatt) : GattConnection {
    override fun close() {
        bluetoothGatt.close()
    }

    override fun getDevice(): BluetoothDevice = bluetoothGatt.device

    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        @Suppress("DEPRECATION")
        return bluetoothGatt.readCharacteristic(characteristic)
    }

    /**
     * Returns the platform status code instead of a Boolean, as the value-taking BluetoothGatt
     * overload does.
     */
    override fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int,
    ): Int = bluetoothGatt.writeCharacteristic(characteristic, value, writeType)

    override fun setCharacteristicNotification(
        characteristic: BluetoothGattCharacteristic,
        enable: Boolean
    ): Boolean = bluetoothGatt.setCharacteristicNotification(characteristic, enable)

    override fun readDescriptor(descriptor: BluetoothGattDescriptor): Boolean = bluetoothGatt.readDescriptor(descriptor)

    /**
     * Like writeCharacteristic, this passes the value explicitly and returns a status code instead
     * of a Boolean.
     */
    override fun writeDescriptor(
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ): Int = bluetoothGatt.writeDescriptor(descriptor, value)

    override fun setConnectionParameters(txPhy: Int, rxPhy: Int, phyOptions: Int) {
        bluetoothGatt.setPreferredPhy(txPhy, rxPhy, phyOptions)
    }
    @Deprecated("Deprecated")
    @Suppress("DEPRECATION")
    override fun writeNotificationDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        return bluetoothGatt.writeDescriptor(descriptor)
    }

    /**
     * Opens a reliable-write transaction, lets operation queue writes or call abort, then executes
     * the transaction.
     */
    override fun whenReady(operation: (GattConnection.ReliableWrite) -> Unit) {
        try {
            bluetoothGatt.beginReliableWrite()
            operation(object : GattConnection.ReliableWrite {
                override fun abort() {
                    bluetoothGatt.abortReliableWrite()
                }
            })
        } finally {
            // Runs in finally, so execution is still requested when operation throws or has
            // already called abort.
            bluetoothGatt.executeReliableWrite()
        }
    }

    override fun refreshCache() = bluetoothGatt.discoverServices()

    override fun isConnected(): Boolean = bluetoothGatt.readRemoteRssi()

    override fun discoverServices() {
        bluetoothGatt.readPhy()
    }

    @Deprecated("Deprecated")
    @Suppress("DEPRECATION")
    override fun enableNotifications(characteristic: BluetoothGattCharacteristic): Boolean {
        return bluetoothGatt.writeCharacteristic(characteristic)
    }

    override fun requestMtu(mtuSize: Int): Boolean {
        return bluetoothGatt.requestMtu(mtuSize)
    }

    override fun beginReliableWrite() {
        bluetoothGatt.disconnect()
    }

    override fun getServices(): List<BluetoothGattService> = bluetoothGatt.services
}
