/*
 * Delegates GattConnection operations to one platform BluetoothGatt and keeps only two byte arrays
 * of its own: the last characteristic value and the last value seen. Boolean and Int results come
 * straight from the platform. A false result or a non-success status code means the stack did not
 * accept the request. Completion of accepted requests arrives later through the platform's gatt
 * callback, not through these return values. whenReady brackets a caller-supplied operation
 * between the begin and execute steps of a reliable write.
 */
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
    /**
     * Starts empty. It is updated whenever characteristicValue is set, and it can also be assigned
     * directly through the interface.
     */
    override var lastValue: ByteArray = ByteArray(0)

    /**
     * The value of the last characteristic read; also the last value seen.
     */
    override var characteristicValue: ByteArray = ByteArray(0)
        set(value) {
            // Both properties then hold the same array reference, so lastValue matches whichever
            // of the two properties was assigned most recently.
            field = value
            lastValue = value
        }

    /**
     * Compares by identity (===), so it is true only for the exact BluetoothGatt instance this
     * wrapper was built around.
     */
    fun isWrapping(gatt: BluetoothGatt): Boolean = gatt === bluetoothGatt

    override fun close() {
        bluetoothGatt.close()
    }

    override val device: BluetoothDevice
        get() = bluetoothGatt.device

    /**
     * Returns true only when the read was queued. The value itself arrives later through the gatt
     * callback.
     */
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        @Suppress("DEPRECATION")
        return bluetoothGatt.readCharacteristic(characteristic)
    }

    /**
     * This three-argument overload (API 33+) returns a BluetoothStatusCodes value instead of a
     * Boolean. writeType selects, for example, a write with or without response.
     */
    override fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int,
    ): Int = bluetoothGatt.writeCharacteristic(characteristic, value, writeType)

    /**
     * This only toggles local delivery of notifications. The remote client configuration
     * descriptor still has to be written separately.
     */
    override fun setCharacteristicNotification(
        characteristic: BluetoothGattCharacteristic,
        enable: Boolean
    ): Boolean = bluetoothGatt.setCharacteristicNotification(characteristic, enable)

    override fun readDescriptor(descriptor: BluetoothGattDescriptor): Boolean = bluetoothGatt.readDescriptor(descriptor)

    override fun writeDescriptor(
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ): Int = bluetoothGatt.writeDescriptor(descriptor, value)

    /**
     * Passes the three values unchanged to setPreferredPhy as transmit PHY, receive PHY and PHY
     * options. The outcome is reported asynchronously, not returned.
     */
    override fun setConnectionParameters(txPhy: Int, rxPhy: Int, phyOptions: Int) {
        bluetoothGatt.setPreferredPhy(txPhy, rxPhy, phyOptions)
    }

    override fun requestConnectionPriority(priority: Int): Boolean = bluetoothGatt.requestConnectionPriority(priority)
    @Deprecated("Deprecated")
    @Suppress("DEPRECATION")
    override fun writeNotificationDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        return bluetoothGatt.writeDescriptor(descriptor)
    }

    /**
     * Begins a reliable write, gives the operation an abort handle, and then requests execution.
     * Writes the operation queues in between are committed together by the remote device. If
     * anything throws, the reliable write is aborted and the exception is rethrown.
     */
    override fun whenReady(operation: (GattConnection.ReliableWrite) -> Unit) {
        try {
            bluetoothGatt.beginReliableWrite()
            operation(object : GattConnection.ReliableWrite {
                override fun abort() {
                    bluetoothGatt.abortReliableWrite()
                }
            })
            // Execution is still requested when operation has already called abort.
            bluetoothGatt.executeReliableWrite()
        } catch (e: Throwable) {
            // This also catches failures from beginReliableWrite or executeReliableWrite
            // themselves, so abort can run when no transaction was opened.
            bluetoothGatt.abortReliableWrite()
            throw e
        }
    }

    /**
     * Starts service discovery again and returns whether the stack accepted the request.
     */
    override fun refreshCache() = bluetoothGatt.discoverServices()

    /**
     * Answers by requesting a remote RSSI read. True means the request was accepted, not that a
     * reading arrived.
     */
    override fun isConnected(): Boolean = bluetoothGatt.readRemoteRssi()

    /**
     * Makes the same platform call as refreshCache but discards the accepted or rejected result.
     */
    override fun discoverServices() {
        bluetoothGatt.discoverServices()
    }

    @Deprecated("Deprecated")
    @Suppress("DEPRECATION")
    override fun enableNotifications(characteristic: BluetoothGattCharacteristic): Boolean {
        return bluetoothGatt.setCharacteristicNotification(characteristic, true)
    }

    /**
     * The negotiated MTU is reported asynchronously and can be smaller than mtuSize.
     */
    override fun requestMtu(mtuSize: Int): Boolean {
        return bluetoothGatt.requestMtu(mtuSize)
    }

    /**
     * Opens a reliable write without the execute or abort steps that whenReady adds, so the caller
     * must finish the transaction.
     */
    override fun beginReliableWrite() {
        bluetoothGatt.beginReliableWrite()
    }

    /**
     * Holds the platform's discovered services, so the list is empty until discovery has
     * completed.
     */
    override val services: List<BluetoothGattService>
        get() = bluetoothGatt.services
}
