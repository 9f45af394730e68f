/*
 * A sealed hierarchy of device errors, each subclass passing an optional message and cause
 * straight to Throwable. Because the hierarchy is sealed, a `when` over DeviceException can cover
 * every subclass without an else branch.
 */
package com.telnono.drivekit.bluetooth.model

/**
 * Base class for device-related exceptions
 * @property message Description of the error
 * @property cause Underlying cause of the error, if available
 */
sealed class DeviceException(
    override val message: String?,
    override val cause: Throwable?
) : Throwable(message, cause) {

    class ProtocolException(
        message: String? = null,
        cause: Throwable? = null
    ) : DeviceException(message, cause)

    class TransferException(
        message: String? = null,
        cause: Throwable? = null
    ) : DeviceException(message, cause)

    class ConnectionException(
        message: String? = null,
        cause: Throwable? = null
    ) : DeviceException(message, cause)

    class FirmwareException(
        message: String? = null,
        cause: Throwable? = null
    ) : DeviceException(message, cause)

    /**
     * Nested, so callers name it DeviceException.TimeoutException, and it is a separate type from
     * java.util.concurrent.TimeoutException.
     */
    class TimeoutException(
        message: String? = null,
        cause: Throwable? = null
    ) : DeviceException(message, cause)

    class ValidationException(
        message: String? = null,
        cause: Throwable? = null
    ) : DeviceException(message, cause)
}
