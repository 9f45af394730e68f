/*
 * Describes one GATT connection as a contract, so callers and GattCallbackDispatcher events can
 * work against GattConnection instead of a concrete platform class. It exposes the connected
 * device, its discovered services and the last received bytes. Its methods cover MTU, notification
 * setup, service discovery, reads, writes, reliable writes and connection tuning. Read and
 * notification methods report success as Boolean, while the two write methods return an Int. The
 * nested types give callers a runnable action, a handle for aborting a reliable write, and the
 * standard descriptor values for enabling or disabling notifications.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService

interface GattConnection {
    val device: BluetoothDevice
    val services: List<BluetoothGattService>
    val lastValue: ByteArray
    val characteristicValue: ByteArray

    fun requestMtu(mtu: Int): Boolean

    fun close()
    fun enableNotifications(characteristic: BluetoothGattCharacteristic): Boolean
    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean
    fun writeNotificationDescriptor(descriptor: BluetoothGattDescriptor): Boolean

    fun refreshCache(): Boolean
    fun beginReliableWrite()
    fun discoverServices()
    /**
     * The operation is given a ReliableWrite handle, through which it can call abort.
     */
    fun whenReady(operation: (ReliableWrite) -> Unit)

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean
    fun readDescriptor(descriptor: BluetoothGattDescriptor): Boolean
    /**
     * Returns an Int status rather than the Boolean the read methods return, so callers must check
     * it against status codes, not truthiness.
     */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int
    fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int

    fun isConnected(): Boolean
    fun setConnectionParameters(interval: Int, latency: Int, timeout: Int)
    fun requestConnectionPriority(priority: Int): Boolean

    interface Action {
        fun execute()
    }

    interface ReliableWrite {
        fun abort()
    }

    /**
     * Both functions ignore their gatt argument and return the platform's fixed descriptor values
     * from BluetoothGattDescriptor.
     */
    object NotificationValues {
        fun disableNotificationValue(gatt: GattConnection): ByteArray = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        fun enableNotificationValue(gatt: GattConnection): ByteArray = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    }
}
