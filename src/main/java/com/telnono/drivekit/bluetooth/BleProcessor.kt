package com.telnono.drivekit.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.telnono.drivekit.bluetooth.model.BleFrame
import com.telnono.drivekit.bluetooth.model.BleGattEntity
import com.telnono.drivekit.bluetooth.model.BleTarget
import com.telnono.octokit.executors.PrioritySerialExecutor

/**
 * Runs the GATT operations of one connection one at a time, by priority, and hands each result to
 * its callback on [serialExecutor]. Characteristics are found by UUID among the discovered services.
 */
interface BleProcessor {

    /**
     * Callbacks and observers run on this executor; queued work with a higher priority runs first.
     */
    val serialExecutor: PrioritySerialExecutor

    /**
     * Fails when the device has no such service.
     */
    fun discoverService(service: BleGattEntity, priority: BleTarget, callback: (Result<BluetoothGattService>) -> Unit)

    fun discoverCharacteristic(
        service: BleGattEntity,
        characteristic: BleGattEntity,
        priority: BleTarget,
        callback: (Result<BluetoothGattCharacteristic>) -> Unit
    )

    /**
     * A cached value [policy] finds fresh is given back without a read.
     */
    fun read(characteristic: BleGattEntity, policy: BleFrame, priority: BleTarget, callback: (Result<ByteArray>) -> Unit)

    /**
     * A successful write becomes the characteristic's latest value for read and writeIfNew.
     */
    fun write(characteristic: BleGattEntity, priority: BleTarget, value: ByteArray, callback: (Result<Unit>) -> Unit)

    /**
     * Succeeds without writing when the characteristic's last known value is [value].
     */
    fun writeIfNew(characteristic: BleGattEntity, priority: BleTarget, value: ByteArray, callback: (Result<Unit>) -> Unit)

    /**
     * With a null callback, the outcome is not reported.
     */
    fun writeWithoutResponse(
        characteristic: BleGattEntity,
        priority: BleTarget,
        value: ByteArray,
        callback: ((Result<Unit>) -> Unit)? = null
    )

    fun writeWithoutResponseIfNew(
        characteristic: BleGattEntity,
        priority: BleTarget,
        value: ByteArray,
        callback: ((Result<Unit>) -> Unit)? = null
    )

    /**
     * Sets notifications through the characteristic's client configuration descriptor; notified
     * values then reach observers.
     */
    fun setNotifying(characteristic: BleGattEntity, enabled: Boolean, priority: BleTarget, callback: (Result<Unit>) -> Unit)

    /**
     * [observer] gets every value of the characteristic read or notified from now on.
     */
    fun observe(characteristic: BleGattEntity, observer: (ByteArray) -> Unit)

    /**
     * Takes [value] as the characteristic's latest and hands it to its observers.
     */
    fun publish(characteristic: BleGattEntity, value: ByteArray)
}
