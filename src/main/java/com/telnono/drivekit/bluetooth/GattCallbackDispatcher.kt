/*
 * Fans each GATT event out to a list of registered GattCallbacks, so one connection callback can
 * feed several listeners. The owner adds or removes listeners through the mutators, and each event
 * override forwards its arguments unchanged to every listener in registration order. A read-write
 * lock lets events be dispatched while changes to the list are serialized. Every override,
 * including the deprecated Java overloads, is forwarded, so a listener gets the event whichever
 * overload it overrides.
 */
package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class GattCallbackDispatcher() : GattCallback() {
    /**
     * Kept in registration order. add does not check for duplicates, so a listener registered
     * twice is called twice per event.
     */
    private val callbacks = mutableListOf<GattCallback>()
    /**
     * Dispatch holds the read lock for the whole loop (onConnectionEstablished only while copying
     * the list), so events can be dispatched on several threads at once while add, remove and clear wait.
     */
    private val rwLock = ReentrantReadWriteLock()

    /**
     * Starts the dispatcher with one listener already registered.
     */
    constructor(callback: GattCallback) : this() {
        rwLock.write { callbacks.add(callback) }
    }

    /**
     * Returns the same dispatcher, so calls can be chained, for example
     * dispatcher.addCallback(a).addCallback(b).
     */
    fun addCallback(callback: GattCallback): GattCallbackDispatcher {
        rwLock.write { callbacks.add(callback) }
        return this
    }

    fun hasCallback(callback: GattCallback): Boolean = callbacks.contains(callback)

    /**
     * Removes only the first matching entry, so a listener added twice stays registered once.
     */
    fun removeCallback(callback: GattCallback) {
        rwLock.write { callbacks.remove(callback) }
    }

    fun clearCallbacks() {
        // Empties the list under the write lock, because the predicate matches every entry.
        rwLock.write { callbacks.removeAll(AcceptAllPredicate) }
    }

    /**
     * A callback that calls add, remove or clear from inside an event other than
     * onConnectionEstablished, which dispatches over a copy made under the lock, would ask for the write lock
     * while this thread holds the read lock, and ReentrantReadWriteLock never upgrades a read
     * lock, so that thread blocks forever.
     */
    override fun onConnectionEstablished(gatt: GattConnection) = rwLock.read { callbacks.toList() }.forEach { it.onConnectionEstablished(gatt) }

    /**
     * forEach runs on the live list. If a listener throws, the listeners after it miss this event,
     * and read {} still releases the lock.
     */
    override fun onConnectionStateChanged(gatt: GattConnection?, newState: Int) = rwLock.read { callbacks.forEach { it.onConnectionStateChanged(gatt, newState) } }

    override fun onConnectionParametersChanged(gatt: GattConnection?, interval: Int, latency: Int, timeout: Int) = rwLock.read {
        callbacks.forEach { it.onConnectionParametersChanged(gatt, interval, latency, timeout) }
    }

    /**
     * Legacy overload without a value argument; it is forwarded separately so listeners that
     * override only this form still receive it.
     */
    @Deprecated("Deprecated in Java")
    override fun onDescriptorWrite(gatt: GattConnection?, descriptor: BluetoothGattDescriptor?, status: Int) = rwLock.read {
        callbacks.forEach { it.onDescriptorWrite(gatt, descriptor, status) }
    }

    /**
     * Overload that carries the written value, passed through untouched to each listener.
     */
    override fun onDescriptorWrite(gatt: GattConnection, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) = rwLock.read {
        callbacks.forEach { it.onDescriptorWrite(gatt, descriptor, status, value) }
    }

    override fun onServicesDiscovered(gatt: GattConnection?, status: Int) = rwLock.read {
        callbacks.forEach { it.onServicesDiscovered(gatt, status) }
    }

    override fun onPhyUpdate(gatt: GattConnection?, txPhy: Int, rxPhy: Int) = rwLock.read {
        callbacks.forEach { it.onPhyUpdate(gatt, txPhy, rxPhy) }
    }

    override fun onConnectionParametersUpdated(gatt: GattConnection?, interval: Int, latency: Int, timeout: Int) = rwLock.read {
        callbacks.forEach { it.onConnectionParametersUpdated(gatt, interval, latency, timeout) }
    }

    override fun onMtuChanged(gatt: GattConnection?, mtu: Int, status: Int) = rwLock.read { callbacks.forEach { it.onMtuChanged(gatt, mtu, status) } }

    /**
     * In this overload value comes before status, which differs from the order in
     * onDescriptorWrite; both are forwarded exactly as received.
     */
    override fun onCharacteristicWrite(gatt: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) = rwLock.read {
        callbacks.forEach { it.onCharacteristicWrite(gatt, characteristic, value, status) }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicWrite(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?, status: Int) = rwLock.read {
        callbacks.forEach { it.onCharacteristicWrite(gatt, characteristic, status) }
    }

    override fun onDescriptorRead(gatt: GattConnection?, descriptor: BluetoothGattDescriptor?, status: Int) = rwLock.read {
        callbacks.forEach { it.onDescriptorRead(gatt, descriptor, status) }
    }

    /**
     * Each listener gets the same value array instance, so a listener that changes it affects the
     * listeners after it.
     */
    override fun onCharacteristicChanged(gatt: GattConnection, characteristic: BluetoothGattCharacteristic, value: ByteArray) = rwLock.read {
        callbacks.forEach { it.onCharacteristicChanged(gatt, characteristic, value) }
    }

    override fun onCharacteristicRead(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?, status: Int) = rwLock.read {
        callbacks.forEach { it.onCharacteristicRead(gatt, characteristic, status) }
    }

    /**
     * Legacy form without the value; listeners that need the bytes must override the
     * three-argument overload instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: GattConnection?, characteristic: BluetoothGattCharacteristic?) = rwLock.read {
        callbacks.forEach { it.onCharacteristicChanged(gatt, characteristic) }
    }

    override fun onReadRemoteRssi(gatt: GattConnection?, rssi: Int, status: Int) = rwLock.read {
        callbacks.forEach { it.onReadRemoteRssi(gatt, rssi, status) }
    }
}
