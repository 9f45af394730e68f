/*
 * Defines a closed set of storage errors, each with an optional message and cause, so callers can
 * branch on the kind of failure with an exhaustive when.
 */
package com.telnono.drivekit.storage.entities

/**
 * Extends Throwable directly rather than Exception, and every subclass defaults both message and
 * cause to null.
 */
sealed class StorageException(
    override val message: String?,
    override val cause: Throwable?
) : Throwable(message, cause) {

    class ReadFailure(message: String? = null, cause: Throwable? = null) : StorageException(message, cause)

    class WriteFailure(message: String? = null, cause: Throwable? = null) : StorageException(message, cause)

    class SyncFailure(message: String? = null, cause: Throwable? = null) : StorageException(message, cause)

    class NotFound(message: String? = null, cause: Throwable? = null) : StorageException(message, cause)

    class InvalidArgument(message: String? = null, cause: Throwable? = null) : StorageException(message, cause)

    class MissingIdentifier(message: String? = null, cause: Throwable? = null) : StorageException(message, cause)
}
