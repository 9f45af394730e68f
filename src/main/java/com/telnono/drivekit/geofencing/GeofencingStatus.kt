package com.telnono.drivekit.geofencing

/**
 * Progress of the region monitoring; STARTING and STOPPING last until the platform answers.
 */
enum class GeofencingStatus {
    /**
     * Only STARTED means regions are being monitored.
     */
    STOPPED,
    STARTING,
    STARTED,
    STOPPING
}
