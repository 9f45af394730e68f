package com.telnono.drivekit.geofencing

import com.telnono.drivekit.geofencing.model.GeofenceRegion

/**
 * Every callback has an empty default body, so an implementer only overrides what it handles.
 */
interface GeofencingListener {

    /**
     * Called for each monitored region the device has left.
     */
    fun onGeofencingRegionExit(region: GeofenceRegion) {}

    /** Called with the regions now monitored; an empty list once monitoring stopped. */
    fun onGeofencingMonitoredRegionsChanged(regions: List<GeofenceRegion>) {}
}
