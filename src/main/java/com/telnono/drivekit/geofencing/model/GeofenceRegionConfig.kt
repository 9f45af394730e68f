package com.telnono.drivekit.geofencing.model

import com.telnono.drivekit.common.Coordinate

/**
 * What to monitor around a coordinate. The id is built from the content, so two configs with the
 * same coordinate, type and source share it.
 */
data class GeofenceRegionConfig(
    val coordinate: Coordinate,
    val type: GeofenceRegionType,
    val source: GeofenceRegionSource
) {
    /**
     * Recomputed on each read, so copies with equal content share it.
     */
    val id: String
        get() = "$source-$type-${coordinate.latitude},${coordinate.longitude}"
}
