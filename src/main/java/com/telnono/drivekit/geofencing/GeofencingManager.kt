package com.telnono.drivekit.geofencing

import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.geofencing.model.GeofenceRegionConfig
import com.telnono.octokit.observers.ListenedBy

/**
 * Monitors geofence regions around the last known locations and reports region exits.
 */
interface GeofencingManager : ListenedBy<GeofencingListener> {

    /** Regions currently built from [regionConfigs]. */
    val geofenceRegions: MutableList<GeofenceRegion>

    /**
     * Each region takes its id from the config it was built from, so configs with equal content
     * share one id.
     */
    val regionConfigs: MutableList<GeofenceRegionConfig>

    /**
     * Started or not, independent of GeofencingStatus.
     */
    val state: GeofencingState

    fun start()

    fun stop()
}
