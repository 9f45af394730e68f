/*
 * Keeps the regions given to startMonitoring as a plain list, and reports success to the
 * completion at once on both start and stop. Exits are found by checking location updates against
 * that list, so no exit is reported unless updates arrive.
 */
package com.telnono.drivekit.geofencing.implementation

import com.telnono.drivekit.geofencing.common.GeofencingManagerBase
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.geofencing.model.GeofenceRegionConfig
import com.telnono.drivekit.location.model.Location

/**
 * Geofencing without platform services: each location update is checked against the monitored
 * regions, and a usable fix outside a region is reported as its exit.
 */
internal class DefaultGeofencing : GeofencingManagerBase() {

    /**
     * Replaced whole rather than changed in place, and volatile, so a location update on another
     * thread sees the latest list set by start or stop.
     */
    @Volatile
    private var monitored: List<GeofenceRegion> = emptyList()

    override fun startMonitoring(
        regions: List<GeofenceRegion>,
        configs: List<GeofenceRegionConfig>,
        completion: ((started: Boolean) -> Unit)?
    ) {
        monitored = regions.toList()
        completion?.invoke(true)
    }

    override fun stopMonitoring(completion: ((stopped: Boolean) -> Unit)?) {
        monitored = emptyList()
        completion?.invoke(true)
    }

    override fun onLocationManagerLocationUpdated(location: Location) {
        if (isSlowFrequencyRunning() && isAccurateAndRecent(location)) {
            // Only regions whose exitTime is still null are checked; e.g. for a region of radius
            // 100, a fix 150 m from its centre is outside it, so the region is reported as exited
            // at the fix's timestamp.
            monitored.filter { it.exitTime == null && !it.matches(location.coordinate) }
                .forEach { regionExited(it, location.timestamp) }
        }
        super.onLocationManagerLocationUpdated(location)
    }
}
