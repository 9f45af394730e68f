/*
 * Adds one platform proximity alert per region, each with its own indexed pending intent. It
 * counts the alerts in registered, so stop can rebuild the same intents and remove them.
 */
package com.telnono.drivekit.geofencing.implementation

import android.content.Context
import android.location.LocationManager
import com.telnono.drivekit.geofencing.common.GeofencingManagerBase
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.geofencing.model.GeofenceRegionConfig
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import org.koin.core.component.get

/**
 * Geofencing through the platform's proximity alerts, for devices without Play Services; exits
 * arrive at [GeofenceExitReceiver].
 */
internal class LegacyGeofencing : GeofencingManagerBase() {

    private val context: Context by lazy { get<Context>() }
    private val platform by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    /**
     * Number of alerts added by the last start; indices from 0 up to, but not including, this
     * value are the ones stop removes.
     */
    private var registered = 0

    override fun startMonitoring(
        regions: List<GeofenceRegion>,
        configs: List<GeofenceRegionConfig>,
        completion: ((started: Boolean) -> Unit)?
    ) {
        try {
            // An expiration of -1 keeps each alert active with no time limit.
            regions.forEachIndexed { index, region ->
                platform.addProximityAlert(
                    region.coordinate.latitude, region.coordinate.longitude, region.radius, -1,
                    GeofenceExitReceiver.pendingIntent(context, index, region.id)
                )
                // Set after each region, so if a SecurityException is thrown partway, stop still
                // removes the alerts already added; e.g. a failure at index 3 leaves the count at
                // 3.
                registered = index + 1
            }
            completion?.invoke(true)
        } catch (e: SecurityException) {
            Log.e("Unable to start geofencing", throwable = e, tag = LogTag.GEOFENCE)
            completion?.invoke(false)
        }
    }

    override fun stopMonitoring(completion: ((stopped: Boolean) -> Unit)?) {
        // Intent extras play no part in PendingIntent matching, so the region id is left out and
        // the index alone finds each alert.
        repeat(registered) { index ->
            platform.removeProximityAlert(GeofenceExitReceiver.pendingIntent(context, index, null))
        }
        registered = 0
        completion?.invoke(true)
    }
}
