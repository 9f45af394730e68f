package com.telnono.drivekit.geofencing.model

/**
 * BEST_EFFORT monitors one region around the coordinate; ADVANCED a ring of regions around it.
 */
enum class GeofenceRegionType {
    BEST_EFFORT,
    /**
     * The regions built from one config share its id.
     */
    ADVANCED
}
