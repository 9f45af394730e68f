package com.telnono.drivekit.geofencing.model

/**
 * Where the coordinate of a region comes from.
 */
enum class GeofenceRegionSource {
    /**
     * The only source, so every config id starts with "GPS-".
     */
    GPS
}
