/*
 * Sealed family of device operation errors built from a message alone, with no cause; each
 * subclass passes the caller's message or, when it is null, a fixed default text.
 */
package com.telnono.drivekit.bluetooth.model

/**
 * Sealed class that represents exceptions related to Bluetooth device operations.
 */
sealed class DeviceError(
    message: String?,
) : Throwable(message) {
    class GattDisabledError(
        message: String? = null,
    ) : DeviceError(message ?: "Gatt interaction disabled")

    class GattNotConnectedError(
        message: String? = null,
    ) : DeviceError(message ?: "Gatt not connected")

    class ResourceNotFoundError(
        message: String? = null,
    ) : DeviceError(message ?: "Resource not found")

    class FeatureNotSupportedError(
        message: String? = null,
    ) : DeviceError(message ?: "Feature not supported")

    class ResourceNotValidError(
        message: String? = null,
    ) : DeviceError(message ?: "Resource not valid")

    /**
     * A bare NoValueError() carries the generic text Bluetooth operation failed.
     */
    class NoValueError(
        message: String? = null,
    ) : DeviceError(message ?: "Bluetooth operation failed")

    /**
     * Distinct from BluetoothErrors.TimeoutError; a catch of one does not catch the other.
     */
    class TimeoutError(
        message: String? = null,
    ) : DeviceError(message ?: "Timeout")
}
