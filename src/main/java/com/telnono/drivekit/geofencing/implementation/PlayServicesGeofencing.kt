/*
 * Sends all regions to Play Services in one geofencing request that uses a single pending intent.
 * The completion gets the outcome when the client's task finishes. Each geofence fires only on
 * exit and never expires. Its request id is the region id plus its index, and the receiver strips
 * the index back off.
 */
package com.telnono.drivekit.geofencing.implementation

import android.content.Context
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.telnono.drivekit.geofencing.common.GeofencingManagerBase
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.geofencing.model.GeofenceRegionConfig
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import org.koin.core.component.get

/**
 * Geofencing through Google Play Services; exits arrive at [GeofenceExitReceiver].
 */
internal class PlayServicesGeofencing : GeofencingManagerBase() {

    private val context: Context by lazy { get<Context>() }
    private val client by lazy { LocationServices.getGeofencingClient(context) }

    override fun startMonitoring(
        regions: List<GeofenceRegion>,
        configs: List<GeofenceRegionConfig>,
        completion: ((started: Boolean) -> Unit)?
    ) {
        // INITIAL_TRIGGER_EXIT makes a geofence fire at once if the device is already outside it
        // when the geofence is added.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
            .addGeofences(regions.mapIndexed { index, region ->
                Geofence.Builder()
                    .setRequestId(GeofenceExitReceiver.requestId(region, index))
                    .setCircularRegion(region.coordinate.latitude, region.coordinate.longitude, region.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build()
            })
            .build()
        try {
            // Add and remove both use request code 0 and the same data, so stop targets this
            // pending intent. A SecurityException, thrown when location permission is missing, is
            // reported to the completion as a failed start.
            client.addGeofences(request, GeofenceExitReceiver.pendingIntent(context, 0, null))
                .addOnCompleteListener { completion?.invoke(it.isSuccessful) }
        } catch (e: SecurityException) {
            Log.e("Unable to start geofencing", throwable = e, tag = LogTag.GEOFENCE)
            completion?.invoke(false)
        }
    }

    override fun stopMonitoring(completion: ((stopped: Boolean) -> Unit)?) {
        // The completion receives true once the removal task finishes, whatever the task's
        // outcome.
        client.removeGeofences(GeofenceExitReceiver.pendingIntent(context, 0, null))
            .addOnCompleteListener { completion?.invoke(true) }
    }
}
