/*
 * Keeps a set of geofence regions centred on the device's best recent location, and drives
 * platform monitoring of them through the subclass's startMonitoring and stopMonitoring. After
 * start subscribes to the location manager, each location update or discard rebuilds the regions
 * while the manager is RUNNING at slow frequency, and monitoring restarts only when the rebuilt
 * regions differ from the monitored ones; a change away from slow frequency stops monitoring. One
 * reentrant lock guards the region lists, state and status. The status moves through STOPPED,
 * STARTING, STARTED and STOPPING, which orders the asynchronous start and stop completions, and
 * listeners hear about monitored-region changes and region exits.
 */
package com.telnono.drivekit.geofencing.common

import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.geofencing.GeofencingState
import com.telnono.drivekit.geofencing.GeofencingStatus
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.geofencing.model.GeofenceRegionConfig
import com.telnono.drivekit.geofencing.model.GeofenceRegionSource
import com.telnono.drivekit.geofencing.model.GeofenceRegionType
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import org.koin.core.component.inject
import org.koin.core.scope.Scope
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.PI

internal abstract class GeofencingManagerBase : GeofencingManager, LocationManagerListener,
    ScopedKoinComponent {

    companion object GeofencingConstants {
        /**
         * Both region types in buildRegions use this radius, and build uses it for best-effort
         * configurations.
         */
        const val BEST_EFFORT_RADIUS_METERS = 100.0f
        /**
         * build uses this radius for configurations that are not best effort, and getBestLocation
         * uses it as the accuracy a newer GPS fix must reach to be preferred.
         */
        const val DEFAULT_RADIUS_METERS = 30.0f
        const val DEFAULT_LIST_SIZE = 10

        /**
         * isAccurateAndRecent rejects any location whose horizontal accuracy is above this value
         * or whose age is past MAX_LOCATION_AGE_MILLIS (two days).
         */
        const val MAX_ACCURACY_METERS = 100.0
        val MAX_LOCATION_AGE_MILLIS = TimeUnit.DAYS.toMillis(2L)
        val ONE_MINUTE_MILLIS = TimeUnit.SECONDS.toMillis(60L)
        val LOG_PREFIX = "1000: "

    }

    /**
     * The scope is fetched from DriveKitDependencies on every access, so it is read again each
     * time this getter runs, including when the delegates below are built.
     */
    override val scope: Scope
        get() = DriveKitDependencies.scope()

    // locks
    val stateLock: Lock = ReentrantLock()
    val stateCondition: Condition = stateLock.newCondition()

    val serialExecutor: SerialExecutor by inject()

    // All accesses to the region lists, the state and the status go through [stateLock].
    override var geofenceRegions: MutableList<GeofenceRegion> = ArrayList()
        get() = stateLock.withLock { field }
        set(value) = stateLock.withLock { field = value }

    override var regionConfigs: MutableList<GeofenceRegionConfig> = ArrayList()
        get() = stateLock.withLock { field }
        set(value) = stateLock.withLock { field = value }

    var currentRegions: List<GeofenceRegion> = ArrayList()
        get() = stateLock.withLock { field }
        set(value) = stateLock.withLock { field = value }

    override var state: GeofencingState = GeofencingState.IDLE
        get() = stateLock.withLock { field }
        set(value) = stateLock.withLock { field = value }

    var status: GeofencingStatus = GeofencingStatus.STOPPED
        get() = stateLock.withLock { field }
        set(value) = stateLock.withLock { field = value }

    /**
     * The listener bag is not guarded by stateLock, so notifications may be sent while the lock is
     * held.
     */
    override var listeners: SubscriptionsBag<GeofencingListener> = SubscriptionsBag()

    var enabled: Boolean = false

    /**
     * Both managers are resolved from the scope once, at construction. They are nullable, so each
     * use goes through ?. and skips the call when it yields null.
     */
    val configurationManager: ConfigurationManager? by WeakReferenceDelegate(scope.get<ConfigurationManager>())
    val locationManager: LocationManager2? by WeakReferenceDelegate(scope.get<LocationManager2>())

    // ------------------------------------------------------------------------------------
    //
    // Listeners
    //
    // ------------------------------------------------------------------------------------

    fun notifyRegionExit(region: GeofenceRegion) {
        listeners.forEachListener { it.onGeofencingRegionExit(region) }
    }

    fun notifyMonitoredRegionsChanged(regions: List<GeofenceRegion>) {
        listeners.forEachListener { it.onGeofencingMonitoredRegionsChanged(regions) }
    }

    /**
     * Marks [region] as left at [time] and tells the listeners.
     */
    fun regionExited(region: GeofenceRegion, time: Long = now()) {
        region.exitTime = time
        Log.i("Exited geofence region ${region.id}", tag = LogTag.GEOFENCE)
        notifyRegionExit(region)
    }

    /**
     * Follows the location manager; regions are monitored while it runs at the slow frequency.
     */
    override fun start() {
        // The RUNNING check and the state change happen under one lock, so a repeated start
        // returns before subscribing a second time.
        stateLock.withLock {
            if (state == GeofencingState.RUNNING) return
            Log.d("Starting geofencing manager", tag = LogTag.GEOFENCE)
            state = GeofencingState.RUNNING
        }
        // Subscribing with the serial executor makes the location callbacks below run on that
        // executor rather than the caller's thread.
        locationManager?.subscribe(this, serialExecutor)
        if (isSlowFrequencyRunning()) startGeofencing()
    }

    override fun stop() {
        stateLock.withLock {
            if (state == GeofencingState.IDLE) return
            Log.d("Stopping geofencing manager", tag = LogTag.GEOFENCE)
            // The state becomes IDLE before stopGeofencing runs, so any callback that arrives
            // during the stop fails isSlowFrequencyRunning and does not restart monitoring.
            state = GeofencingState.IDLE
        }
        locationManager?.unsubscribe(this)
        stopGeofencing()
    }

    // ------------------------------------------------------------------------------------
    //
    // Regions
    //
    // ------------------------------------------------------------------------------------

    fun findRegionById(regionId: String): GeofenceRegion? {
        // Returns the first region whose id matches. Advanced configurations give several regions
        // the same config id, so only the first of them is found.
        return stateLock.withLock { geofenceRegions.firstOrNull { it.id == regionId } }
    }

    fun findConfigByRegion(region: GeofenceRegion): GeofenceRegionConfig? {
        return stateLock.withLock { regionConfigs.firstOrNull { it.id == region.id } }
    }

    /**
     * Rebuilds the entire geofence set around the best known location.
     */
    fun rebuildRegions() {
        // Both lists are cleared in place under the lock. If no usable location exists, they stay
        // empty, and startGeofencing then takes its nothing-to-monitor path.
        stateLock.withLock {
            // Always tear down and rebuild everything from config
            geofenceRegions.clear()
            regionConfigs.clear()

            val location = getBestLocation() ?: return@withLock
            // take best-effort region
            regionConfigs.add(
                GeofenceRegionConfig(
                    location.coordinate,
                    GeofenceRegionType.BEST_EFFORT,
                    GeofenceRegionSource.GPS
                )
            )

            // Build regions for each config
            regionConfigs.forEach { config ->
                geofenceRegions.addAll(buildRegions(config))
            }
        }
    }

    /**
     * Builds the regions of a configuration: a single one for best effort, or ten regions
     * placed on a 70 m circle around the configured coordinate for advanced.
     */
    fun buildRegions(
        config: GeofenceRegionConfig
    ): List<GeofenceRegion> = when (config.type) {
        GeofenceRegionType.BEST_EFFORT -> listOf(GeofenceRegion(config, BEST_EFFORT_RADIUS_METERS))
        GeofenceRegionType.ADVANCED -> mutableListOf<GeofenceRegion>().also { result ->
            // radians 0 to 2π
            var n = 0.0
            // n grows by π/5, which is 36°, and each step places one region at that bearing from
            // the configured coordinate.
            while (n < 2 * PI) {
                // build a region 70 m away from the configured coordinate, in direction n
                result.add(GeofenceRegion(config.coordinate.destination(n, 70.0f), BEST_EFFORT_RADIUS_METERS, config.id))
                // increment n to make another rotation
                n += PI / 5
            }
        }
    }

    fun build(
        config: GeofenceRegionConfig,
        creationTimeMillis: Long? = null
    ): GeofenceRegion = GeofenceRegion(
        config,
        if (config.type == GeofenceRegionType.BEST_EFFORT) BEST_EFFORT_RADIUS_METERS else DEFAULT_RADIUS_METERS,
        creationTimeMillis
    )

    /**
     * Gives true only when this manager is RUNNING and the location manager reports SLOW
     * frequency. A null location manager makes it false.
     */
    fun isSlowFrequencyRunning() =
        this.state == GeofencingState.RUNNING && this.locationManager?.getFrequency() == LocationFrequency.SLOW

    /**
     * Rebuilds the regions and restarts monitoring when they changed, or stops it when there is nothing to monitor.
     */
    fun startGeofencing() {
        stateLock.withLock {

            // Only a settled status (STOPPED or STARTED) may begin a rebuild, so a start or stop
            // still in flight is never overlapped.
            if ((status != GeofencingStatus.STOPPED) && (status != GeofencingStatus.STARTED)) return

            rebuildRegions()

            // These are read-only views of the live lists, not copies; regions.toList() below
            // takes the copy that is stored as currentRegions.
            val regions: List<GeofenceRegion> = Collections.unmodifiableList(geofenceRegions)
            val configs: List<GeofenceRegionConfig> =
                Collections.unmodifiableList(regionConfigs)

            // Reached when rebuildRegions found no usable location. Monitoring is still stopped,
            // and the status is only set back to STOPPED once stopMonitoring calls back.
            if ((regions.isEmpty()) || (configs.isEmpty())) {
                status = GeofencingStatus.STOPPING
                Log.w(
                    "Not starting geofence because no region to monitor has been configured",
                    tag = LogTag.GEOFENCE
                )
                stopMonitoring {
                    currentRegions = emptyList()
                    status = GeofencingStatus.STOPPED
                    notifyMonitoredRegionsChanged(emptyList())
                }
                return
            }

            // When the regions are unchanged, nothing is restarted and the status stays as it was.
            // For example, a new fix that rebuilds the same single region keeps the current
            // monitoring.
            if (hasRegionsChanged(regions)) {
                status = GeofencingStatus.STARTING
                val message = "Starting geofence on ${configs.size} regions"
                Log.d(
                    message,
                    "$message: $configs",
                    tag = LogTag.GEOFENCE
                )
                // The old monitoring is stopped first, and the new regions are started only from
                // that stop's completion, so the two never overlap.
                stopMonitoring {
                    startMonitoring(regions, configs) { started ->
                        stateLock.withLock {
                            // A stop requested while starting left the status at STOPPING, so the
                            // start is undone here.
                            if (status != GeofencingStatus.STARTING) {
                                stopMonitoring {
                                    currentRegions = emptyList()
                                    status = GeofencingStatus.STOPPED
                                    notifyMonitoredRegionsChanged(emptyList())
                                }
                                return@startMonitoring
                            }
                            // When the start failed, currentRegions is emptied, so the next call
                            // sees a size change and tries again.
                            currentRegions = if (started) regions.toList() else emptyList()
                            if (started) {
                                status = GeofencingStatus.STARTED
                                // Listeners get one region per configuration, built with build,
                                // rather than the monitored regions. For example, a best-effort
                                // configuration is reported as one region of radius 100.
                                notifyMonitoredRegionsChanged(configs.map { build(it) })
                            } else {
                                status = GeofencingStatus.STOPPED
                                notifyMonitoredRegionsChanged(emptyList())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each accepted location may move the best location, so the regions are rebuilt. Monitoring
     * restarts only if hasRegionsChanged reports a difference.
     */
    override fun onLocationManagerLocationUpdated(location: Location) {
        if (this.isSlowFrequencyRunning()) {
            startGeofencing()
        }
    }

    /**
     * A discarded location can still become the best location through getLatestLocation, so
     * discards trigger the same rebuild as accepted updates.
     */
    override fun onLocationManagerLocationDiscarded(
        location: Location,
        reason: LocationDiscardReason,
        count: Int
    ) {
        if (this.isSlowFrequencyRunning()) {
            startGeofencing()
        }
    }

    override fun onLocationManagerFailedToAcquireGps(location: Location) {
        // nothing to do
    }

    override fun onLocationManagerError(error: LocationError) {
        // nothing to do
    }

    /**
     * Any frequency other than SLOW, or a manager that is not RUNNING, stops monitoring, which
     * clears the regions and empties currentRegions.
     */
    override fun onLocationManagerFrequencyChanged(frequency: LocationFrequency) {
        if (this.isSlowFrequencyRunning()) {
            startGeofencing()
        } else {
            stopGeofencing()
        }
    }

    /**
     * Stops monitoring and clears all regions and their configurations.
     */
    fun stopGeofencing() {
        stateLock.withLock {
            // A stop during a pending start marks it STOPPING so that its completion undoes the
            // start; a stop request is ignored while a stop is still pending.
            if (status == GeofencingStatus.STARTING) {
                // The regions are cleared, but stopMonitoring is not called here. The pending
                // start's completion sees STOPPING and performs the stop itself.
                status = GeofencingStatus.STOPPING
                geofenceRegions.clear()
                regionConfigs.clear()
                return
            }
            if ((status != GeofencingStatus.STOPPED) && (status != GeofencingStatus.STARTED))
                return

            status = GeofencingStatus.STOPPING

            Log.d("Stopping geofence", tag = LogTag.GEOFENCE)
            geofenceRegions.clear()
            regionConfigs.clear()
            // The completion ignores the stopped flag and always settles the status at STOPPED, so
            // a failed stop does not leave the status stuck at STOPPING.
            stopMonitoring {
                currentRegions = emptyList()
                status = GeofencingStatus.STOPPED
                notifyMonitoredRegionsChanged(emptyList())
            }
        }
    }

    /**
     * Start monitoring the given geofence regions.
     */
    abstract fun startMonitoring(
        regions: List<GeofenceRegion>,
        configs: List<GeofenceRegionConfig>,
        completion: ((started: Boolean) -> Unit)? = null
    )

    /**
     * Stop all geofence monitoring.
     */
    abstract fun stopMonitoring(completion: ((stopped: Boolean) -> Unit)? = null)

    fun hasRegionsChanged(newRegions: List<GeofenceRegion>): Boolean =
        stateLock.withLock {
            // A size difference settles the question at once. For example, an empty current list
            // against one new region gives true.
            if (currentRegions.size != newRegions.size) return true
            // every new region must match a current one
            newRegions.forEach { newRegion ->
                currentRegions.firstOrNull { it.matches(newRegion.coordinate) } ?: return true
            }
            // and every current region must match a new one
            currentRegions.forEach { existingRegion ->
                newRegions.firstOrNull { it.matches(existingRegion.coordinate) } ?: return true
            }
            false
        }

    /**
     * @return    The newer of the latest usable GPS and discarded locations; the GPS one is only
     *            preferred when its accuracy is within [DEFAULT_RADIUS_METERS].
     */
    fun getBestLocation(): Location? {
        val gpsLocation = getLatestGpsLocation()
        val discardedLocation = getLatestLocation()

        // When only one source has a usable location, that one is returned; when neither has, the
        // method falls through to null.
        if (discardedLocation == null || gpsLocation == null) {
            if (discardedLocation != null) {
                return discardedLocation
            } else if (gpsLocation != null) {
                return gpsLocation
            }
        } else if (gpsLocation.timestamp > discardedLocation.timestamp) {
            // gps location is newer
            if (gpsLocation.horizontalAccuracy <= DEFAULT_RADIUS_METERS) {
                // the gps is within the 30m default region size.
                return gpsLocation
            } else {
                // gps is outside the preferred accuracy
                return discardedLocation
            }
        } else {
            // the discarded location is at least as recent
            return discardedLocation
        }
        return null
    }

    fun getLatestLocation(): Location? {
        // Reversing the list and taking the first match yields the last qualifying entry in the
        // manager's list order.
        return this.locationManager?.getLastDiscardedLocations()?.reversed()
            ?.firstOrNull { isAccurateAndRecent(it) }
    }

    fun getLatestGpsLocation(): Location? {
        // Works like getLatestLocation, but searches the manager's valid locations instead of its
        // discarded ones.
        return this.locationManager?.getLastValidLocations()?.reversed()
            ?.firstOrNull { isAccurateAndRecent(it) }
    }

    fun isAccurateAndRecent(location: Location): Boolean {
        // Both limits are inclusive on accuracy. For example, accuracy 100.0 passes and 100.1
        // fails.
        return location.horizontalAccuracy <= MAX_ACCURACY_METERS &&
                !location.timestamp.isOlderThan(MAX_LOCATION_AGE_MILLIS)
    }

}
