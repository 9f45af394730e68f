package com.telnono.drivekit.bluetooth.interactor

import com.telnono.drivekit.bluetooth.model.BleTarget

/**
 * An interface that defines methods for writing data to a BLE (Bluetooth Low Energy) device's GATT
 * (Generic Attribute Profile) server.
 *
 * @param T The type of the value to be written to the GATT server.
 */
public interface GattWriter<T> : GattOperations<T> {

    /**
     * Writes the specified value to the GATT server using the given BLE target.
     * The default BLE target is [BleTarget.DEFAULT] and the default number of retries in case
     * something fails is 2.
     *
     * @param priority The BLE target to use for the write operation. Default is [BleTarget.DEFAULT].
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @param callback A callback function to be invoked when the operation is complete.
     */
    public fun write(
        value: T,
        priority: BleTarget = BleTarget.DEFAULT,
        retries: Int = 2,
        callback: (Result<Unit>) -> Unit
    ) {
        // The value is converted again with toBytes on every attempt, so a retry sends a fresh
        // conversion rather than reusing earlier bytes.
        gatt.write(
            target.characteristic, priority, toBytes(value)
        ) { result ->
            if (result.isSuccess) {
                callback(Result.success(Unit))
            } else if (result.isFailure && retries > 0) {
                // Each retry lowers the count by one, so retries = 2 allows up to three attempts
                // in total. A negative count behaves like zero, and the callback fires only once,
                // from the last attempt.
                write(value = value, priority = priority, retries = retries - 1, callback = callback)
            } else if (result.isFailure) {
                // The success check comes first, so this branch holds a failed Result and
                // exceptionOrNull() is never null here.
                callback(Result.failure(result.exceptionOrNull()!!))
            }
        }
    }

    /**
     * Converts the specified [value] to a byte array that can be written to the GATT server.
     *
     * @param value The value to convert to bytes.
     * @return The byte array representation of the value.
     */
    public fun toBytes(value: T): ByteArray

    /**
     * Discovers the GATT services and then writes the specified value with [writeIfNew].
     * The default BLE target is [BleTarget.DEFAULT] and the default number of retries in case
     * something fails is 2.
     *
     * @param priority The BLE target to use for the write operation. Default is [BleTarget.DEFAULT].
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @param callback A callback function to be invoked when the operation is complete.
     */
    public fun discoverAndWriteIfNew(
        value: T,
        priority: BleTarget = BleTarget.DEFAULT,
        retries: Int = 2,
        callback: (Result<Unit>) -> Unit
    ) {
        discoverServices(priority = priority) { bluetoothGattService ->
            if (bluetoothGattService.isSuccess) {
                // The retry count goes on to writeIfNew, and a failed discovery is not retried;
                // only the write that follows uses the retries.
                writeIfNew(
                    value,
                    priority,
                    retries,
                    callback
                )
            } else if (bluetoothGattService.isFailure) {
                // A discovery failure is passed to the callback as is, and no write is tried.
                callback(Result.failure(bluetoothGattService.exceptionOrNull()!!))
            }
        }
    }

    /**
     * Writes the specified [value] to the GATT server using the given BLE [priority].
     * If the value has not changed since the last write operation, this method will not write the
     * value again. The default BLE target is [BleTarget.DEFAULT] and the default number of retries
     * in case something fails is 2. Retries are performed through [write].
     *
     * @param priority The BLE target to use for the write operation. Default is [BleTarget.DEFAULT].
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @param callback A callback function to be invoked when the operation is complete.
     */
    public fun writeIfNew(
        value: T,
        priority: BleTarget = BleTarget.DEFAULT,
        retries: Int = 2,
        callback: (Result<Unit>) -> Unit
    ) {
        gatt.writeIfNew(
            target.characteristic, priority, toBytes(value)
        ) { result ->
            if (result.isSuccess) {
                callback(Result.success(Unit))
            } else if (result.isFailure && retries > 0) {
                // A failed conditional write is retried with the unconditional write, so a retry
                // sends the bytes even when they match the last written value.
                write(value = value, priority = priority, retries = retries - 1, callback = callback)
            } else if (result.isFailure) {
                callback(Result.failure(result.exceptionOrNull()!!))
            }
        }
    }

    /**
     * Discovers the GATT services and then writes the specified value with [write].
     * The default BLE target is [BleTarget.DEFAULT] and the default number of retries in case
     * something fails is 2.
     *
     * @param priority The BLE target to use for the write operation. Default is [BleTarget.DEFAULT].
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @param callback A callback function to be invoked when the operation is complete.
     */
    public fun discoverAndWrite(
        value: T,
        priority: BleTarget = BleTarget.DEFAULT,
        retries: Int = 2,
        callback: (Result<Unit>) -> Unit
    ) {
        discoverServices(priority = priority) { bluetoothGattService ->
            if (bluetoothGattService.isSuccess) {
                // Discovery must succeed before any write is issued, and its failure uses none of
                // the retry count.
                write(
                    value,
                    priority,
                    retries,
                    callback
                )
            } else if (bluetoothGattService.isFailure) {
                // A failed discovery ends the call here with its own exception, and no write is
                // attempted.
                callback(Result.failure(bluetoothGattService.exceptionOrNull()!!))
            }
        }
    }
}
