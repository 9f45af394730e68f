package com.telnono.drivekit.bluetooth.interactor

import com.telnono.drivekit.bluetooth.model.BleTarget
import com.telnono.drivekit.bluetooth.model.DeviceError

/**
 * An interface for writing data to a GATT server without expecting a response.
 *
 * @param T The type of the value to be written.
 */
public interface GattNoResponseWriter<T : Any> : GattOperations<T> {

    /**
     * Writes the specified value to the characteristic specified by the target with the given BLE target.
     * The default number of retries in case something fails is 2.
     *
     * @param priority The BLE target for the write operation.
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @throws DeviceError if there is an error during the write operation.
     */
    @Throws(DeviceError::class)
    public fun writeWithoutResponse(
        value: T,
        priority: BleTarget,
        retries: Int = 2
    ) {
        try {
            gatt.writeWithoutResponse(target.characteristic, priority, toBytes(value))
        } catch (throwable: Throwable) {
            if (retries > 0) {
                // Any Throwable triggers a retry here, not only DeviceError. With retries = 2
                // there are up to three attempts, and the last failure is rethrown unchanged.
                writeWithoutResponse(value = value, priority = priority, retries = retries - 1)
            } else throw throwable
        }
    }

    /**
     * Converts the given value to a ByteArray.
     *
     * @param value The value to be converted.
     * @return The ByteArray representation of the given value.
     */
    public fun toBytes(value: T): ByteArray

    /**
     * Discovers services and writes the specified value to the GATT server with no response required,
     * using [writeWithoutResponseIfNew].
     * The default BLE target is [BleTarget.DEFAULT] and the default number of retries in case something
     * fails is 2.
     *
     * @param priority The BLE target for the write operation. Default is [BleTarget.DEFAULT].
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @throws DeviceError if there is an error during the write operation.
     */
    @Throws(DeviceError::class)
    public fun discoverAndWriteWithoutResponseIfNew(
        value: T,
        priority: BleTarget = BleTarget.DEFAULT,
        retries: Int = 2
    ) {
        discoverServices(priority = priority) { bluetoothGattService ->
            if (bluetoothGattService.isSuccess) {
                writeWithoutResponseIfNew(
                    value,
                    priority,
                    retries,
                )
            } else if (bluetoothGattService.isFailure) {
                // The exception is thrown inside the discovery callback, so it reaches this
                // method's caller only if discoverServices runs the callback on the same call
                // stack.
                throw bluetoothGattService.exceptionOrNull()!!
            }
        }
    }

    /**
     * Writes the given value to the GATT server without a response, but only if the value has changed
     * since the last write. The default number of retries in case something fails is 2.
     *
     * @param priority The BLE target for the write operation.
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @throws DeviceError if there is an error during the write operation.
     */
    @Throws(DeviceError::class)
    public fun writeWithoutResponseIfNew(
        value: T,
        priority: BleTarget,
        retries: Int = 2
    ) {
        try {
            gatt.writeWithoutResponseIfNew(target.characteristic, priority, toBytes(value))
        } catch (exception: Exception) {
            if (retries > 0) {
                // Here the retry stays conditional, so a retried call still skips bytes that match
                // the last write. That differs from the callback writer, which retries without the
                // check.
                writeWithoutResponseIfNew(value = value, priority = priority, retries = retries - 1)
            } else throw exception
        }
    }

    /**
     * Discovers services and writes the specified value to the GATT server with no response required,
     * using [writeWithoutResponse].
     * The default number of retries in case something fails is 2.
     *
     * @param priority The BLE target for the write operation.
     * @param retries The number of retries that this call will perform in case there is an error.
     * Default is 2 retries.
     * @throws DeviceError if there is an error during the write operation.
     */
    @Throws(DeviceError::class)
    public fun discoverAndWriteWithoutResponse(
        value: T,
        priority: BleTarget,
        retries: Int = 2
    ) {
        discoverServices(priority = priority) { bluetoothGattService ->
            if (bluetoothGattService.isSuccess) {
                writeWithoutResponse(
                    value,
                    priority,
                    retries,
                )
            } else if (bluetoothGattService.isFailure) {
                // Thrown from within the callback, this reaches the caller only when discovery
                // completes synchronously; the retries cover only the write that follows.
                throw bluetoothGattService.exceptionOrNull()!!
            }
        }
    }
}
