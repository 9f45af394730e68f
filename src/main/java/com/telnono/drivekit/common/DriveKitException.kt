package com.telnono.drivekit.common

sealed class DriveKitException(
    override val message: String?,
    override val cause: Throwable?
) : Throwable(message, cause) {

    /**
     * The only concrete subtype, and internal, so code outside the module cannot construct one
     * directly.
     */
    internal class DefaultDriveKitException internal constructor(
        message: String? = null,
        cause: Throwable? = null
    ) : DriveKitException(message, cause)

    /** A failure with no more specific type, such as a refused permission. */
    class Generic(message: String? = null, cause: Throwable? = null) : DriveKitException(message, cause)
}
