package com.telnono.drivekit.devicestate.model

/**
 * Generic exception to be raised when something went wrong while getting a device state
 *
 * @param message is a description text
 */
public sealed class DeviceStateException(message: String? = null, cause: Throwable? = null) :
    Throwable(message, cause) {

    /**
     * This exception is raised when no value could be retrieved
     *
     * @param message is a description text
     */
    public class NoDataException(message: String? = null, cause: Throwable? = null) :
        DeviceStateException(message, cause) {
        /**
         * For the Java adapters, which pass a mask of the arguments left at their defaults and a
         * trailing null.
         */
        constructor(message: String?, cause: Throwable?, defaults: Int, unused: Any?) : this(message, cause)
    }

    /**
     * This exception is raised when the request failed
     *
     * @param message is a description text
     */
    public class FailureException(message: String? = null, cause: Throwable? = null) :
        DeviceStateException(message, cause)
}
