/*
 * Defines a sealed family of Bluetooth errors, each a Throwable taking an optional message and
 * cause that default to null. toString replaces the class name with a fixed label per subclass and
 * keeps message and cause in the text, so logs show those labels rather than the Kotlin names. The
 * subclasses add no state or behaviour of their own.
 */
package com.telnono.drivekit.bluetooth.model

/**
 * Sealed class that represents exceptions related to Bluetooth Device.
 */
sealed class BluetoothErrors(message: String?, cause: Throwable?) : Throwable(message, cause) {
    /**
     * Builds text as label(message=..., cause=...); for example ScanFailure("x") prints
     * DeviceAlreadyFoundException(message=x, cause=null), with a non-null cause shown through its
     * own toString.
     */
    override fun toString(): String {
        // The when has no else branch, which compiles only because the class is sealed; a new
        // subclass must get a branch here or the build fails.
        return when (this) {
            is ManagerNotRunningError -> "BluetoothIsOffException(message=$message, cause=$cause)"
            is ConnectionCancelledError -> "CanceledException(message=$message, cause=$cause)"
            is ScanFailure -> "DeviceAlreadyFoundException(message=$message, cause=$cause)"
            is DeviceAlreadyConnectingError -> "DeviceAlreadyPendingConnectionException(message=$message, cause=$cause)"
            is DeviceStillConnectedError -> "DeviceIsConnectedException(message=$message, cause=$cause)"
            is FirmwareUpdateInProgressError -> "DeviceIsUpdatingException(message=$message, cause=$cause)"
            is ManagerIdleError -> "DisabledException(message=$message, cause=$cause)"
            is DeviceNotConnectedError -> "NotConnectedException(message=$message, cause=$cause)"
            is NotFoundError -> "NotFoundException(message=$message, cause=$cause)"
            is NotValidError -> "NotValidException(message=$message, cause=$cause)"
            is NotSupportedError -> "NotSupportedException(message=$message, cause=$cause)"
            is PeripheralDisconnectedError -> "OtherException(message=$message, cause=$cause)"
            is PeripheralNotConnectedError -> "PeripheralNotConnectedException(message=$message, cause=$cause)"
            is TimeoutError -> "TimeoutException(message=$message, cause=$cause)"
            is PeripheralNotFoundError -> "PeripheralNotFoundException(message=$message, cause=$cause)"
            is InvalidMacAddressError -> "DeviceNotFoundException(message=$message, cause=$cause)"
            is FamilyAlreadyConnectedError -> "DeviceOfSameFamilyAlreadyConnectedException(message=$message, cause=$cause)"
        }
    }

    /**
     * Printed as BluetoothIsOffException, so log searches for that label find this class.
     */
    class ManagerNotRunningError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Printed as CanceledException.
     */
    class ConnectionCancelledError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Printed as DeviceAlreadyFoundException, not a name mentioning scanning.
     */
    class ScanFailure(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class DeviceAlreadyConnectingError(
        message: String? = null,
        cause: Throwable? = null
    ) : BluetoothErrors(message, cause)

    /**
     * Printed as DeviceIsConnectedException.
     */
    class DeviceStillConnectedError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class FirmwareUpdateInProgressError(
        message: String? = null,
        cause: Throwable? = null
    ) : BluetoothErrors(message, cause)

    /**
     * [message] indicates a message describing the error.
     * [cause] indicates another exception or error that caused this one.
     */
    class InvalidMacAddressError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Printed as DeviceOfSameFamilyAlreadyConnectedException.
     */
    class FamilyAlreadyConnectedError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Printed as DisabledException, distinct from ManagerNotRunningError's
     * BluetoothIsOffException.
     */
    class ManagerIdleError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class DeviceNotConnectedError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Printed as NotFoundException; PeripheralNotFoundError and InvalidMacAddressError each print
     * a different label.
     */
    class NotFoundError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class NotSupportedError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class NotValidError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Printed as OtherException.
     */
    class PeripheralDisconnectedError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class PeripheralNotFoundError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    class PeripheralNotConnectedError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)

    /**
     * Shares its simple name with DeviceError.TimeoutError in the same package, so code using both
     * must qualify it as BluetoothErrors.TimeoutError.
     */
    class TimeoutError(message: String? = null, cause: Throwable? = null) :
        BluetoothErrors(message, cause)
}
