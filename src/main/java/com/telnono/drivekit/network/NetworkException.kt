package com.telnono.drivekit.network

/**
 * Network error.
 */
sealed class NetworkException(
    override val message: String?,
    override val cause: Throwable?
): Throwable(message, cause) {

    /**
     * Caught server error detected by service.
     */
    class ServiceFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught local error detected by service.
     */
    class ClientFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught timeout error detected by service.
     */
    class TimeoutFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught error with response detected by service.
     */
    class ResponseFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught parsing error detected by service.
     */
    class ParseFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught authentication error detected by service.
     */
    class AuthFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught storage error detected by service.
     */
    class StorageFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught synchronization error detected by service.
     */
    class SyncFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)

    /**
     * Caught configuration error detected by service.
     */
    class ConfigFault(message: String? = null, cause: Throwable? = null):
        NetworkException(message, cause)
}
