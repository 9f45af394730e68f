package com.telnono.drivekit.shared.model

/**
 * The error reported by DriveKit's public calls.
 */
class DKException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
