package com.telnono.drivekit.location.model

/**
 * Errors that stop location updates.
 */
sealed class LocationError(message: String? = null) : Throwable(message) {

    /** The location permission was taken back. */
    class PermissionDenied : LocationError("location permission denied")

    /** The location services were turned off. */
    class ServicesDisabled : LocationError("location services disabled")
}
