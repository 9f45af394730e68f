/*
 * Sealed Throwable base exposing message and cause as overridden properties; its nested classes
 * take both as optional nulls and pass them to DeviceException.
 */
package com.telnono.drivekit.bluetooth.model

sealed class BleException(
    override val message: String?,
    override val cause: Throwable?
) :
    Throwable(message, cause) {
    class ProtocolError(message: String? = null, cause: Throwable? = null) :
        DeviceException(message, cause)

    class ServiceError(message: String? = null, cause: Throwable? = null) :
        DeviceException(message, cause)

    class HardwareError(message: String? = null, cause: Throwable? = null) :
        DeviceException(message, cause)
}
