/*
 * Checks the geofencing manager built by GeofencingDefinition against a stub location manager that
 * keeps the fixes it is sent and passes each one to its listeners. startManager sends a first fix
 * at latitude 48.0, subscribes a listener that puts exits and monitored-region changes into two
 * inboxes, and then starts the manager, so the region is placed around that fix. Each test then
 * moves only the latitude and checks for an exit, for a new monitored region, or for silence after
 * stop.
 */
package com.telnono.drivekit.detectors

import androidx.appcompat.app.AppCompatActivity
import com.telnono.drivekit.di.GeofencingDefinition
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.geofencing.common.GeofencingManagerBase
import com.telnono.drivekit.geofencing.implementation.DefaultGeofencing
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.LocationManagerState
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.octokit.common.now
import com.telnono.octokit.observers.SubscriptionsBag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofencingTest : DetectorTestBase() {

    // A location manager running at the slow frequency that hands out the fixes it is given.
    class Locations : LocationManager2 {
        override val listeners = SubscriptionsBag<LocationManagerListener>()
        /**
         * Backs the current, last and last-valid queries, so the most recently sent fix is what
         * the manager reads as current.
         */
        val valid = mutableListOf<Location>()
        fun send(location: Location) {
            // The fix is stored before listeners are told, so a listener that asks for the current
            // location already sees it.
            valid.add(location)
            listeners.forEachListener { it.onLocationManagerLocationUpdated(location) }
        }
        override fun isLocationServiceEnabled() = true
        override fun hasPermission() = true
        override fun getState() = LocationManagerState.RUNNING
        override fun setState(state: LocationManagerState) {}
        override fun getFrequency() = LocationFrequency.SLOW
        override fun setFrequency(frequency: LocationFrequency) {}
        override fun getCurrentLocation(): Location? = valid.lastOrNull()
        override fun getLastLocation(): Location? = valid.lastOrNull()
        override fun getLastValidLocations(): List<Location> = valid.toList()
        override fun getLastDiscardedLocations(): List<Location> = emptyList()
        override fun applyFrequency(frequency: LocationFrequency) {}
        override fun numberOfConsecutiveDiscardedLocations(ofReason: LocationDiscardReason?) = 0
        override fun requestPermission(activity: AppCompatActivity, callback: (Result<Unit>) -> Unit) {}
        override fun start() {}
        override fun stop() {}
    }

    /**
     * Only latitude varies; longitude 2.0, 10 m accuracy and the current time are fixed.
     */
    private fun fix(latitude: Double) =
        Location(latitude, 2.0, 0.0, horizontalAccuracy = 10f, systemUptime = 0, timestamp = now())

    private val locations = Locations()
    private val exits = Inbox<GeofenceRegion>()
    private val monitored = Inbox<List<GeofenceRegion>>()

    private fun startManager(): GeofencingManager {
        provide {
            scoped<LocationManager2> { locations }
            scoped<GeofencingManagerBase> { GeofencingDefinition(this, it) }
        }
        // Sent before start, so a last location exists when the manager places its first region.
        locations.send(fix(48.0))
        return DriveKitDependencies.scope().get<GeofencingManagerBase>().apply {
            subscribe(object : GeofencingListener {
                override fun onGeofencingRegionExit(region: GeofenceRegion) = exits.put(region)
                override fun onGeofencingMonitoredRegionsChanged(regions: List<GeofenceRegion>) = monitored.put(regions)
            }, direct)
            // Started after subscribing, so the first monitored-regions change reaches the inbox.
            start()
        }
    }

    @Test
    fun aFixOutsideTheRegionAroundTheLastLocationIsItsExit() {
        val manager = startManager()
        assertTrue(manager is DefaultGeofencing)
        // One region is monitored after start.
        assertEquals(1, monitored.take()?.size)

        // 0.01° of latitude is about 1.1 km north of the first fix.
        locations.send(fix(48.01))

        val exit = exits.take()!!
        // The exit names the region centred on the first fix at 48.0, not on the new fix.
        assertEquals(48.0, exit.coordinate.latitude, 1e-9)
        assertTrue(exit.exitTime != null)
    }

    @Test
    fun aFixInsideTheRegionNeitherExitsNorRestartsMonitoring() {
        startManager()
        monitored.take()

        // Moves of 0.0003° and 0.0004°, about 33 and 44 m, are expected to stay inside the region.
        locations.send(fix(48.0003))
        locations.send(fix(48.0004))

        // take(1) is expected to give null: no exit arrives in that wait.
        assertNull(exits.take(1))
        // No further monitored-regions change means monitoring was not restarted.
        assertTrue(monitored.isEmpty())
    }

    @Test
    fun stoppingEndsMonitoringAndLaterFixesAreIgnored() {
        val manager = startManager()
        monitored.take()

        manager.stop()
        // Stopping reports an empty region list.
        assertEquals(emptyList<GeofenceRegion>(), monitored.take())
        locations.send(fix(48.01))
        assertNull(exits.take(1))
    }
}
