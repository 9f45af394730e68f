/*
 * Filters raw location fixes and keeps the bookkeeping and listener notifications for a location
 * manager whose subclasses deliver the fixes and implement restartUpdates. Each fix passed to
 * processLocation is checked in turn for age, spacing, altitude, accuracy, speed and missing speed
 * and bearing. It is then either accepted into the recent-locations buffer or recorded as
 * discarded with a per-reason count, and listeners are told either way. State, frequency and the
 * counters share one reentrant lock, so the nested calls from processLocation into acceptLocation
 * or registerDiscardedLocation take it again on the same thread without blocking. In SLOW
 * frequency both buffers are written to shared preferences after every fix and can be restored
 * with loadLastLocations.
 */
package com.telnono.drivekit.location.common

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telnono.drivekit.common.DriveKitException
import com.telnono.drivekit.common.PermissionRequest
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.LocationManagerState
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.RingBuffer
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.fromKmhToMs
import com.telnono.octokit.extensions.fromMsToKmh
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.observers.SubscriptionsBag
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Timer
import java.util.TimerTask
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.Result
import kotlin.concurrent.withLock
import org.koin.core.component.inject
import org.koin.core.scope.Scope

abstract class AbstractLocationManager :
    ConfigurationProvider,
    LocationManager2,
    ScopedKoinComponent {
    // inject
    private val tripCommon: TripConfig by inject()
    val serialExecutor: SerialExecutor by inject()

    // data
    private val lastLocations = RingBuffer<Location>(2)
    /**
     * Keeps the recent rejected fixes in a ring buffer created with size 10, next to lastLocations
     * created with size 2; both are persisted and reloaded as JSON lists.
     */
    private val discardedLocations = RingBuffer<Location>(10)

    // lazy
    val locationListAdapter: JsonAdapter<List<Location>> by lazy {
        // Moshi adapter for List<Location>, built on first use and shared by saveLocations and
        // loadLocations so both keys use the same JSON shape.
        Moshi.Builder().build().adapter(Types.newParameterizedType(MutableList::class.java, Location::class.java))
    }

    /**
     * Set by startHandlerThread and reset to null by stopHandlerThread.
     */
    var handlerThread: HandlerThread? = null

    // internal
    var consecutiveFailureCount: Int = 0
    /**
     * Per-reason discard counts since the last accepted fix or frequency change;
     * consecutiveFailureCount above counts only NO_SPEED_NO_BEARING discards and is reset only by
     * acceptLocation.
     */
    val failureCounts = ConcurrentHashMap<LocationDiscardReason, Int>()
    /**
     * Holds the timer from scheduleStaleLocationCheck so a new schedule or cancelStaleTimer can
     * stop the previous one.
     */
    var staleTimer: Timer? = null
    val pendingLocations: MutableList<Location> = Collections.synchronizedList(mutableListOf())
    /**
     * One reentrant lock guards state, frequency and the discard counters; reentrancy lets locked
     * methods call getState, getFrequency and each other from inside withLock.
     */
    val lock: Lock = ReentrantLock()
    val condition = lock.newCondition()

    // availability
    override fun isLocationServiceEnabled(): Boolean =
        DeviceCapabilities.isLocationServiceEnabled()

    override fun hasPermission(): Boolean =
        DeviceCapabilities.hasLocationPermission()

    // Listeners
    override val listeners: SubscriptionsBag<LocationManagerListener> =
        SubscriptionsBag<LocationManagerListener>()

    /**
     * The location is copied once before the loop, so every listener receives that same copy
     * rather than the caller's instance.
     */
    fun notifyLocationUpdated(location: Location) {
        val locationCopy = location.copy()
        listeners.forEachListener { it.onLocationManagerLocationUpdated(locationCopy) }
    }

    fun notifyLocationDiscarded(
        location: Location,
        discardReason: LocationDiscardReason,
        count: Int,
    ) {
        val locationCopy = location.copy()
        listeners.forEachListener {
            it.onLocationManagerLocationDiscarded(
                locationCopy,
                discardReason,
                count,
            )
        }
    }

    fun notifyError(error: LocationError) {
        listeners.forEachListener { it.onLocationManagerError(error) }
    }

    /**
     * Tells the listeners why updates stop.
     */
    fun dispatchState(error: LocationError) {
        notifyError(error)
    }

    // States
    private var state: LocationManagerState = LocationManagerState.IDLE

    /**
     * Read under the lock so callers see a value written by setState on another thread.
     */
    override fun getState(): LocationManagerState {
        lock.withLock {
            return state
        }
    }

    override fun setState(value: LocationManagerState) {
        lock.withLock {
            state = value
        }
    }

    fun notifyFrequencyChanged(frequency: LocationFrequency) {
        listeners.forEachListener { it.onLocationManagerFrequencyChanged(frequency) }
    }

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    // Frequency
    private var frequency: LocationFrequency = LocationFrequency.DISABLED

    override fun getFrequency(): LocationFrequency {
        lock.withLock {
            return frequency
        }
    }

    override fun setFrequency(value: LocationFrequency) {
        lock.withLock {
            frequency = value
        }
    }

    // Last known location
    override fun getCurrentLocation(): Location? {
        // Same source as getLastLocation: the newest entry of lastLocations, or null while the
        // buffer is empty.
        return lastLocations.lastOrNull
    }

    override fun getLastLocation(): Location? {
        return lastLocations.lastOrNull
    }

    /**
     * Returns the buffer contents; after loadLastLocations this includes fixes restored from
     * storage.
     */
    override fun getLastValidLocations(): List<Location> {
        return lastLocations.allElements
    }

    override fun getLastDiscardedLocations(): List<Location> {
        return discardedLocations.allElements
    }

    // Configuration
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    /**
     * Safe to call when no timer exists; the field is cleared so a later
     * scheduleStaleLocationCheck starts fresh.
     */
    internal fun cancelStaleTimer() {
        staleTimer?.cancel()
        staleTimer = null
    }

    fun startHandlerThread() {
        // Creates and starts a new thread each call and stores it in handlerThread.
        handlerThread = HandlerThread("a").apply { start() }
    }

    fun stopHandlerThread() {
        // quit is only called on a live thread, but the field is cleared in every case.
        if (handlerThread?.isAlive == true) {
            handlerThread?.quit()
        }
        handlerThread = null
    }

    abstract fun restartUpdates()

    override fun applyFrequency(frequency: LocationFrequency) {
        lock.withLock {
            // Changing frequency is a no-op unless updates are running and the value actually
            // differs.
            if (getState() != LocationManagerState.RUNNING) return
            if (getFrequency() == frequency) return
            Log.i("Changing update frequency from '${getFrequency()}' to '$frequency'", tag = LogTag.GPS)
            // Clears the per-reason counts so discards under the old frequency do not count toward
            // the new one.
            failureCounts.clear()
            // The frequency is stored before restartUpdates, so the subclass reads the new value
            // through getFrequency while restarting, and listeners are told before the restart.
            setFrequency(frequency)
            notifyFrequencyChanged(frequency)
            restartUpdates()
        }
    }

    override fun numberOfConsecutiveDiscardedLocations(ofReason: LocationDiscardReason?): Int =
        lock.withLock {
            // With no reason, the counts of all reasons are summed; for example TOO_OLD=2 and
            // LOW_ACCURACY=3 gives 5, while asking for TOO_FAST alone gives 0.
            if (ofReason == null) {
                failureCounts
                    .values
                    .sum()
            } else {
                failureCounts[ofReason] ?: 0
            }
        }

    fun acceptLocation(location: Location) {
        lock.withLock {
            // An accepted fix ends every failure streak, including the consecutive
            // no-speed-no-bearing count.
            consecutiveFailureCount = 0
            failureCounts.clear()
            lastLocations.add(location)
            // Only SLOW frequency persists on every fix; other frequencies keep the buffers in
            // memory only.
            if (getFrequency() == LocationFrequency.SLOW) {
                saveLocations()
            }
            notifyLocationUpdated(location)
        }
    }

    fun registerDiscardedLocation(
        location: Location,
        reason: LocationDiscardReason,
    ) {
        lock.withLock {
            // Counts start at 1 for a reason not yet seen; the count passed to listeners is this
            // per-reason value, not the total.
            val count = (failureCounts[reason] ?: 0) + 1
            failureCounts[reason] = count
            discardedLocations.add(location)
            if (reason == LocationDiscardReason.NO_SPEED_NO_BEARING) {
                // Only NO_SPEED_NO_BEARING advances this streak, and only in FAST frequency is it
                // reported: a warning at every 50th fix, and at every 250th fix an error plus
                // notifyFailedToAcquireGps. At 250 the warning also fires, since 250 is a multiple
                // of 50.
                consecutiveFailureCount++
                if (consecutiveFailureCount % 50 == 0 && getFrequency() == LocationFrequency.FAST) {
                    Log.w("Consecutive locations count for GPS failure = $consecutiveFailureCount", tag = LogTag.GPS)
                }
                if (consecutiveFailureCount % 250 == 0 && getFrequency() == LocationFrequency.FAST) {
                    Log.e("Detected failure to acquire GPS location in the last $consecutiveFailureCount attempts", tag = LogTag.GPS)
                    notifyFailedToAcquireGps(location)
                }
            }
            // Persists after each discard in SLOW frequency, as acceptLocation does.
            if (getFrequency() == LocationFrequency.SLOW) {
                saveLocations()
            }
            notifyLocationDiscarded(location, reason, count)
        }
    }

    fun processLocation(location: Location) {
        lock.withLock {
            // With updates disabled, incoming fixes are dropped without being counted or reported.
            if (getFrequency() == LocationFrequency.DISABLED) return

            // A fix is too old after 10 s in FAST frequency and 60 s otherwise; in SLOW, a fix
            // stamped 30 s ago passes while in FAST it is discarded as TOO_OLD.
            val disregardThreshold = if (getFrequency() == LocationFrequency.FAST) 10 * 1000L else 60 * 1000L
            if (location.timestamp.isOlderThan(disregardThreshold)) {
                Log.v("Discarded GPS position (${location.latitude}, ${location.longitude}) because it's older than ${TimeUnit.MILLISECONDS.toSeconds(disregardThreshold)} seconds: ${location.timestamp.iso8601}", tag = LogTag.GPS)
                registerDiscardedLocation(location, LocationDiscardReason.TOO_OLD)
                return
            }

            if (getFrequency() == LocationFrequency.FAST) {
                val previousLocationTs = getLastLocation()?.timestamp
                // In FAST frequency a fix less than 200 ms after the last accepted one is ignored
                // outright: it is not counted as discarded and no listener is told. For example,
                // 150 ms later is dropped and 250 ms later continues.
                if (previousLocationTs != null && (location.timestamp - previousLocationTs < 200L)) {
                    Log.v("Ignored GPS position (${location.latitude}, ${location.longitude}) because the date does not differ by 200 milliseconds from the previous valid location (previous=${previousLocationTs.iso8601}, current=${location.timestamp.iso8601})", tag = LogTag.GPS)
                    return
                }
            }

            var loc = location
            // Correction runs before the checks below, so a speed estimated here is still subject
            // to the TOO_FAST and NO_SPEED_NO_BEARING checks.
            if (configuration.useLocationCorrection) {
                loc = correctSpeed(loc)
            }

            // Altitude is only trusted when the vertical accuracy lies in 0 to 600 m; a fix at
            // 7000 m with vertical accuracy 900 passes this check.
            if (loc.verticalAccuracy in 0.0..600.0 && loc.altitude > 6000) {
                Log.v("Discarded GPS position (${loc.latitude}, ${loc.longitude}) with altitude of ${loc.altitude} meters", tag = LogTag.GPS)
                registerDiscardedLocation(loc, LocationDiscardReason.TOO_HIGH)
                return
            }

            // Horizontal accuracy above 200 m rejects the fix; exactly 200 passes.
            if (loc.horizontalAccuracy > 200) {
                Log.v("Discarded GPS position (${loc.coordinate.latitude}, ${loc.coordinate.longitude}) with horizontal accuracy of ${loc.horizontalAccuracy.toInt()} meters", tag = LogTag.GPS)
                registerDiscardedLocation(loc, LocationDiscardReason.LOW_ACCURACY)
                return
            }

            // maxJumpDistance is a km/h value, as the log shows, converted to m/s before comparing
            // with the fix speed; for example 180 km/h gives a 50 m/s limit.
            if (loc.speed > tripCommon.maxJumpDistance.fromKmhToMs()) {
                Log.v("Discarded GPS position with too high speed: ${loc.speed.fromMsToKmh()} km/h > ${tripCommon.maxJumpDistance} km/h", tag = LogTag.GPS)
                registerDiscardedLocation(loc, LocationDiscardReason.TOO_FAST)
                return
            }

            // Both values must be negative to discard; a fix with a valid bearing but no speed is
            // still accepted.
            if (loc.speed < 0 && loc.bearing < 0) {
                Log.v("Discarded GPS position: no speed & no course", tag = LogTag.GPS, target = LogTarget.LOCAL)
                registerDiscardedLocation(loc, LocationDiscardReason.NO_SPEED_NO_BEARING)
                return
            }

            // Reached only when every check above passed; acceptLocation takes the lock again,
            // which the reentrant lock allows.
            acceptLocation(loc)
        }
    }

    internal fun notifyFailedToAcquireGps(location: Location) {
        val locationCopy = location.copy()

        listeners.forEachListener {
            it.onLocationManagerFailedToAcquireGps(locationCopy)
        }
    }

    internal fun saveLocations() {
        // Both buffers are written under fixed keys that loadLastLocations reads back, and commit
        // writes synchronously on the calling thread.
        val prefs: SharedPreferences = scope.get(DriveKitDependencies.PLAIN_QUALIFIER)
        val edit = prefs.edit()
        edit.putString("gps.last-locations", locationListAdapter.toJson(getLastValidLocations()))
        edit.putString("gps.last-discarded-locations", locationListAdapter.toJson(getLastDiscardedLocations()))
        edit.commit()
    }

    internal fun loadLocations(key: String): List<Location> {
        return runCatching {
            val prefs: SharedPreferences = scope.get(DriveKitDependencies.PLAIN_QUALIFIER)
            val list = prefs.getString(key, null)
            // A missing or blank stored value yields an empty list; the return leaves
            // loadLocations directly because runCatching is inline.
            if (list.isNullOrBlank()) {
                return emptyList()
            }
            // Any parse failure is caught by runCatching and also yields an empty list, so
            // corrupted storage never throws here.
            return locationListAdapter.fromJson(list) ?: emptyList()
        }.getOrElse { emptyList<Location>() }
    }

    fun loadLastLocations() {
        val locations = loadLocations("gps.last-locations")
        val locationsMessage = "Loaded last ${locations.size} locations from storage"
        Log.v(
            locationsMessage,
            "$locationsMessage: ${locations.map { "Location(latitude=${it.latitude}, longitude=${it.longitude})" }}",
            tag = LogTag.GPS,
        )
        // Restored entries replace the current contents of each buffer instead of being appended
        // to them.
        lastLocations.clear()
        lastLocations.addAll(locations)

        val discarded = loadLocations("gps.last-discarded-locations")
        val discardedMessage = "Loaded last ${discarded.size} discarded locations from storage"
        Log.v(
            discardedMessage,
            "$discardedMessage: ${discarded.map { "Location(latitude=${it.latitude}, longitude=${it.longitude})" }}",
            tag = LogTag.GPS,
        )
        discardedLocations.clear()
        discardedLocations.addAll(discarded)
    }

    internal fun scheduleStaleLocationCheck(action: (Unit) -> Unit) {
        staleTimer?.cancel()

        // The first check runs 240 s after scheduling and then every 240 s, on the timer's own
        // thread. It calls action only when the newest location is more than 120 s old, so a fix
        // 100 s old at check time does nothing, and with no location at all nothing happens.
        val newTimer = Timer()
        newTimer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    getLastLocation()?.let { lastLocation ->
                        val ms = now() - lastLocation.timestamp
                        if (ms > 120 * 1000) {
                            action(Unit)
                        }
                    }
                }
            },
            240 * 1000,
            240 * 1000,
        )
        // Any previous timer was cancelled above, so at most one stale check timer is kept in this
        // field.
        staleTimer = newTimer
    }

    // Speed correction: estimates a missing speed from the distance to the previous location.
    private fun correctSpeed(location: Location): Location {
        // Speed is only estimated in FAST frequency, for a fix without speed, with horizontal
        // accuracy under 20 m and a previous fix less than 5 s older.
        if (getFrequency() != LocationFrequency.FAST) return location

        // Condition 0: has a negative speed value.
        if (location.speed >= 0) return location

        // Condition 1: has a good horizontal accuracy
        if (location.horizontalAccuracy >= 20) return location

        // Condition 2: the previous location is recent enough
        val previousLoc = getLastLocation() ?: return location
        // For example, a previous fix 4.9 s earlier is used, while 5 s or more leaves the location
        // unchanged.
        val isPreviousLocTooOld = location.timestamp - previousLoc.timestamp >= 5 * 1000
        if (isPreviousLocTooOld) return location

        // All conditions validated
        var speed = location.speed
        var speedAccuracy = location.speedAccuracy
        val bearing = location.bearing
        val bearingAccuracy = location.bearingAccuracy

        if (speed < 0) {
            speed = previousLoc.speedTo(location).toFloat()
            speedAccuracy = -1f

            // An estimate that is NaN, infinite or above the maxJumpDistance limit is discarded,
            // setting both speed and speedAccuracy back to -1. Otherwise the estimated speed is
            // kept, still with speedAccuracy -1, since the estimate has no accuracy.
            if (speed.isNaN() || speed.isInfinite() || (speed > tripCommon.maxJumpDistance.fromKmhToMs())) {
                speedAccuracy = -1f
                speed = speedAccuracy
            } else {
                Log.v("Corrected location speed to ${speed.fromMsToKmh()} km/h", tag = LogTag.GPS, target = LogTarget.LOCAL)
            }
        }

        // Builds a new Location from the original fields with only speed and speedAccuracy
        // changed.
        return Location(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            horizontalAccuracy = location.horizontalAccuracy,
            verticalAccuracy = location.verticalAccuracy,
            bearing = bearing,
            bearingAccuracy = bearingAccuracy,
            speed = speed,
            speedAccuracy = speedAccuracy,
            systemUptime = location.systemUptime,
            timestamp = location.timestamp,
        )
    }

    override fun requestPermission(
        activity: AppCompatActivity,
        callback: (Result<Unit>) -> Unit,
    ) {
        val perm =
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )

        // check if permissions are already granted
        val context: Context = scope.get()
        // Coarse and fine must both already be granted to skip the request.
        val permsAreAlreadyGranted = perm.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        // From Android Q, background location must also already be granted before the callback
        // succeeds without prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val backgroundPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (permsAreAlreadyGranted && backgroundPermissionGranted) {
                callback(Result.success(Unit))
                return
            }
        } else {
            if (permsAreAlreadyGranted) {
                callback(Result.success(Unit))
                return
            }
        }

        // ask for the missing permissions
        PermissionRequest(activity)
            .apply {
                permissions = perm
                onGranted { firstStepPermissions ->
                    if (firstStepPermissions.size == perm.size) {
                        // The foreground request must be granted in full before the background
                        // step is attempted. Below Android Q there is no second step, and success
                        // is reported at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val backgroundPerm = listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            // The same request object is reused for the second step: its
                            // permissions and handlers are replaced before request is called
                            // again.
                            permissions = backgroundPerm
                            onGranted onBackgroundGranted@{ secondStepPermissions ->
                                if (secondStepPermissions.size == backgroundPerm.size) {
                                    callback(Result.success(Unit))
                                }
                            }.onDenied { permissions ->
                                callback(Result.failure(DriveKitException.Generic("required location permission were not granted: $permissions denied")))
                            }.onForeverDenied { permissions ->
                                callback(Result.failure(DriveKitException.Generic("required location permission were not granted: $permissions forever denied")))
                            }.request()
                        } else {
                            callback(Result.success(Unit))
                        }
                    }
                }.onDenied { permissions ->
                    callback(Result.failure(DriveKitException.Generic("required location permission were not granted: $permissions denied")))
                }.onForeverDenied { permissions ->
                    callback(Result.failure(DriveKitException.Generic("required location permission were not granted: $permissions forever denied")))
                }.request()
            }
    }
}
