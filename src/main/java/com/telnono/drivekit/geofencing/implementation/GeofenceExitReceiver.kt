/*
 * Turns exit broadcasts into region exits. A proximity-alert intent carries an entering flag and
 * the region id as an extra. A Play Services intent carries the triggering geofences, and their
 * request ids are the region id plus "#index". In both cases the ids are deduplicated, looked up
 * on the manager and passed to regionExited.
 */
package com.telnono.drivekit.geofencing.implementation

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.geofencing.common.GeofencingManagerBase
import com.telnono.drivekit.geofencing.model.GeofenceRegion

/**
 * Receives the region exits of Play Services geofences and of platform proximity alerts and hands
 * them to the geofencing manager of the DriveKit scope.
 */
internal class GeofenceExitReceiver : BroadcastReceiver() {

    companion object {
        private const val EXTRA_REGION_ID = "geofence.region.id"

        /**
         * The index keeps request ids distinct when several regions share one config id; e.g.
         * region "a" at index 2 gives "a#2".
         */
        fun requestId(region: GeofenceRegion, index: Int) = "${region.id}#$index"

        fun pendingIntent(context: Context, index: Int, regionId: String?): PendingIntent {
            // The data URI makes the intent for each index distinct when PendingIntents are
            // matched, and the index is also the request code, so FLAG_UPDATE_CURRENT replaces
            // only that index's intent.
            val intent = Intent(context, GeofenceExitReceiver::class.java)
                .setData(Uri.parse("geofence:$index"))
            regionId?.let { intent.putExtra(EXTRA_REGION_ID, it) }
            return PendingIntent.getBroadcast(
                context, index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val regionIds = if (intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            // An entering alert yields no ids; if the flag is missing, it is read as entering.
            if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)) emptyList()
            else listOfNotNull(intent.getStringExtra(EXTRA_REGION_ID))
        } else {
            // substringBeforeLast strips the suffix that requestId added, so "a#2" maps back to
            // "a", even when the region id itself contains '#'.
            GeofencingEvent.fromIntent(intent)
                ?.takeIf { !it.hasError() && it.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT }
                ?.triggeringGeofences?.map { it.requestId.substringBeforeLast('#') }
                ?: emptyList()
        }
        // If no manager of the base type is in scope, the exits are dropped.
        val manager = DriveKitDependencies.scope().getOrNull<GeofencingManager>() as? GeofencingManagerBase ?: return
        regionIds.distinct().forEach { id -> manager.findRegionById(id)?.let { manager.regionExited(it) } }
    }
}
