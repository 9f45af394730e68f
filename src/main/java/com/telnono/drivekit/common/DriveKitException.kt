package com.telnono.drivekit.common

sealed class DriveKitException(
    override val message: String?,
    override val cause: Throwable?
) : Throwable(message, cause) {

    /** A runtime permission the SDK needs was not granted. */
    class PermissionException(
        message: String? = null,
        cause: Throwable? = null
    ) : DriveKitException(message, cause)

    /**
     * The general subtype, internal, so code outside the module cannot construct one
     * directly.
     */
    internal class DefaultDriveKitException internal constructor(
        message: String? = null,
        cause: Throwable? = null
    ) : DriveKitException(message, cause)

    /** A failure with no more specific type, such as a refused permission. */
    class Generic(message: String? = null, cause: Throwable? = null) : DriveKitException(message, cause)
}
