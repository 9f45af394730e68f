package com.telnono.drivekit.bluetooth.interactor

import com.telnono.drivekit.bluetooth.model.BleTarget
import com.telnono.drivekit.bluetooth.model.DeviceError

/**
 * A combined interface for BLE operations that involve both reading the BLE status callback and writing value over GATT.
 *
 * @param T The type of data to be sent to the BLE device.
 */
interface CharacteristicWriter<T> : BleCallbackInteractor<T>, GattWriter<T> {

    override fun toBytes(value: T): ByteArray = encode(value)

    /**
     * This function is used to discover the characteristics, then write a value to the BLE device with [writeIfNew].
     *
     * @param value The value to be sent to the BLE device.
     * @param priority The priority of the BLE operation.
     * @param retries The maximum number of retries for the write operation.
     * @param validator Function to validate the characteristic value received from the BLE device.
     * @param callback Result callback with value written to the characteristic.
     */
    fun discoverAndWriteIfNew(value: T, priority: BleTarget = BleTarget.DEFAULT, retries: Int = 2, validator: (T) -> Boolean, callback: (Result<Unit>) -> Unit) {
        discoverCharacteristics(priority = priority) { discoverResult ->
            when {
                // Writing starts only from inside the discovery callback, so the characteristics
                // are discovered before any write is attempted.
                discoverResult.isSuccess -> writeIfNew(value, priority, retries, validator, callback)
                // A failed Result always carries an exception, so the non-null assertion cannot
                // throw here. The original discovery error is passed on unchanged.
                discoverResult.isFailure -> callback(Result.failure(discoverResult.exceptionOrNull()!!))
            }
        }
    }

    /**
     * This function is used to write a value to the BLE device.
     *
     * After the write completes, the value is read back and checked with [validator].
     * The callback only receives a failure when the write fails or the read value is missing or rejected.
     *
     * @param value The [T] value to set the characteristic to.
     * @param priority The priority of the BLE operation.
     * @param retries The maximum number of retries for the write operation.
     * @param validator Function to validate the characteristic value received from the BLE device.
     * @param callback Result callback with value written to the characteristic.
     */
    fun write(value: T, priority: BleTarget = BleTarget.DEFAULT, retries: Int = 2, validator: (T) -> Boolean, callback: (Result<Unit>) -> Unit) {
        // This resolves to the three-argument write inherited from GattWriter, not to this method,
        // because there is no validator argument. Retries are handled there.
        write(value, priority, retries) { writeResult ->
            when {
                // A write failure is reported as is, and no read-back is attempted.
                writeResult.isFailure -> callback(Result.failure(writeResult.exceptionOrNull()!!))
                else -> discoverWithPolicyIfNew(priority = priority) { result ->
                    if (result.getOrNull()?.let(validator) != true) {
                        // A missing read value and a value the validator rejects both end up here.
                        // A null result never reaches the validator, because the safe call yields
                        // null and null is not true. The caller therefore sees the same
                        // NoValueError in both cases.
                        callback(Result.failure(DeviceError.NoValueError()))
                    } else {
                        callback(Result.success(Unit))
                    }
                }
            }
        }
    }

    /**
     * This function is used to write a value to the BLE device if it is new.
     *
     * After the write completes, the value is read back and checked with [validator].
     * The callback only receives a failure when the write fails or the read value is missing or rejected.
     *
     * @param value The [T] value to set the characteristic to.
     * @param priority The priority of the BLE operation.
     * @param retries The maximum number of retries for the write operation.
     * @param validator Function to validate the characteristic value received from the BLE device.
     * @param callback Result callback with value written to the characteristic.
     */
    fun writeIfNew(value: T, priority: BleTarget = BleTarget.DEFAULT, retries: Int = 2, validator: (T) -> Boolean, callback: (Result<Unit>) -> Unit) {
        // This resolves to the GattWriter overload without a validator. The read-back below runs
        // after every successful result from it, including cases where that overload decided the
        // value was not new.
        writeIfNew(value, priority, retries) { writeResult ->
            when {
                writeResult.isFailure -> callback(Result.failure(writeResult.exceptionOrNull()!!))
                else -> discoverWithPolicyIfNew(priority = priority) { result ->
                    if (result.getOrNull()?.let(validator) != true) {
                        callback(Result.failure(DeviceError.NoValueError()))
                    } else {
                        callback(Result.success(Unit))
                    }
                }
            }
        }
    }

    /**
     * This function is used to discover the characteristics, then write a value to the BLE device with [write].
     *
     * @param value The value to be sent to the BLE device.
     * @param priority The priority of the BLE operation.
     * @param retries The maximum number of retries for the write operation.
     * @param validator Function to validate the characteristic value received from the BLE device.
     * @param callback Result callback with value written to the characteristic.
     */
    fun discoverAndWrite(value: T, priority: BleTarget = BleTarget.DEFAULT, retries: Int = 2, validator: (T) -> Boolean, callback: (Result<Unit>) -> Unit) {
        // Discovery runs first so that write() operates on freshly discovered characteristics. The
        // same priority is used for discovery and for the write.
        discoverCharacteristics(priority = priority) { discoverResult ->
            when {
                discoverResult.isSuccess -> write(value, priority, retries, validator, callback)
                // The failure exception is forwarded as is, so write() is never called when
                // discovery fails.
                discoverResult.isFailure -> callback(Result.failure(discoverResult.exceptionOrNull()!!))
            }
        }
    }
}
