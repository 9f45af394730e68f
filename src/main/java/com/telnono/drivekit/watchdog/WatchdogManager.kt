/*
 * Runs a periodic background check that, while started, looks for a rooted device and for
 * unfinished trips left open in storage. startWatchdog subscribes to the trip detector and starts
 * a 60-second fixed-rate timer whose ticks call runWatchdog, which runs the root check and then
 * the orphan-trip check, each gated by its own next-due time. Orphan trips are closed when their
 * stored mode differs from the configured one or when they have been idle too long. Listeners hear
 * of each closed trip and of detected root permissions. stopWatchdog undoes the start and resets
 * all three gates, so a later start checks at once.
 */
package com.telnono.drivekit.watchdog

import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.configuration
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.TripEntity
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.drivekit.storage.entities.toConnectivityState
import com.telnono.drivekit.storage.entities.toEntity
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.drivekit.utils.root.RootDetector
import com.telnono.drivekit.utils.root.RootPermissionInfo
import com.telnono.octokit.common.fixedRateTimer
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.isPast
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import java.util.Timer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.component.get

/**
 * Acts as a TripDetectorListener only to hear of trip starts; every other trip callback is empty.
 */
internal class WatchdogManager :
    ListenedBy<WatchdogListener>, ScopedKoinComponent, TripDetectorListener {

    /**
     * These collaborators are nullable through WeakReferenceDelegate, so each method that needs
     * one returns early when it reads null.
     */
    private val bleManager: BluetoothConnectionManager? by WeakReferenceDelegate(scope.get<BluetoothConnectionManager>())
    private val configurationManager: ConfigurationManager? by WeakReferenceDelegate(scope.get<ConfigurationManager>())
    /**
     * Holds the LocationDao despite its name; it serves the last-location lookup and location
     * deletion.
     */
    private val tripDao by lazy { get<LocationDao>() }
    private val networkService: NetworkService? by WeakReferenceDelegate(scope.get<NetworkService>())
    private val tripCommon by lazy { get<TripConfig>() }
    /**
     * Holds the TripDao, which lists unfinished trips and writes their status and end time.
     */
    private val orphanDao by lazy { get<TripDao>() }
    private val tripDetector: TripDetector? by WeakReferenceDelegate(scope.get<TripDetector>())

    override val listeners = SubscriptionsBag<WatchdogListener>()
    private var state = WatchdogState.IDLE
    /**
     * Must be reentrant, because startWatchdog and stopWatchdog call getState and setState while
     * already holding it.
     */
    private val lock: Lock = ReentrantLock()
    private val stateChanged: Condition = lock.newCondition()
    private var timer: Timer? = null
    /**
     * Starts at DISTANT_PAST so the first timer tick always passes the gate in runWatchdog.
     */
    private var lastRunTime = Long.DISTANT_PAST
    private val executor by lazy { get<SerialExecutor>() }

    /**
     * The timer callback, onTripStarted and stopWatchdog all write this value, so every read and
     * write goes through the lock; nextRootCheck below follows the same rule.
     */
    private var nextOrphanCheck = Long.DISTANT_PAST
        get() = lock.withLock { field }
        set(value) {
            lock.withLock {
              field = value
            }
        }

    private var nextRootCheck = Long.DISTANT_PAST
        get() = lock.withLock { field }
        set(value) {
            lock.withLock {
               field = value
            }
        }

    private fun runWatchdog() {
        // Skips a tick that comes too soon after the last run, with 1 s of slack; for example,
        // 58,800 ms after the last run is skipped (≤ 59,000), while 59,500 ms runs.
        if (now() - lastRunTime <= WATCHDOG_PERIOD - WATCHDOG_TOLERANCE) {
            return
        }
        Log.v("Running watchdog...", tag = LogTag.WATCHDOG)
        // The time is taken before the checks, so the length of the checks does not push back the
        // next run.
        lastRunTime = now()

        checkRootedDevice()
        checkOrphanTrips()
    }

    private fun checkRootedDevice() {
        if (!nextRootCheck.isPast) {
            return
        }
        // Returning before the try leaves nextRootCheck unchanged, so the check is tried again on
        // the next tick.
        val networkService = networkService ?: return
        Log.v("Checking for rooted device...", tag = LogTag.WATCHDOG)
        try {
            val rootDetection = RootDetector.check()
            if (!rootDetection.isRooted) {
                Log.v("No rooted device found", tag = LogTag.WATCHDOG)
                return
            }
            Log.f(
                "Detected rooted device",
                "Detected rooted device: " + rootDetection.permissions(),
                tag = LogTag.WATCHDOG,
            )
            // Listeners are told before the anomaly report is sent; a failed report is only logged
            // and is not retried before the next due check.
            notifyRootPermissionsDetected(rootDetection.permissions())
            networkService.reportAnomaly(NetworkAnomaly.RootPermission) { result ->
                result.exceptionOrNull()?.let {
                    Log.w(
                        "Failed to communicate root permission anomaly with remote api",
                        throwable = it,
                        tag = LogTag.NETWORK,
                    )
                }
            }
        } finally {
            // This runs on every path after the try starts, including when the device is not
            // rooted or the check throws, so the next root check comes 12 hours later.
            nextRootCheck = now() + ROOT_CHECK_INTERVAL
        }
    }

    private fun checkOrphanTrips() {
        // skip if delayed
        if (!nextOrphanCheck.isPast) {
            return
        }

        // Without a configuration manager, nextOrphanCheck is not moved, so the scan runs again on
        // the next tick.
        val configuration = configurationManager ?: return

        try {
            Log.v("Checking for orphan trips...", tag = LogTag.WATCHDOG)
            // check if there's any open trip
            val orphans: List<TripEntity> = orphanDao.getUnfinishedTrips()
            // check complaint with configuration
            for (orphan in orphans) {
                // A mode mismatch closes the trip at once, whatever its connectivity type or age.
                if (
                    orphan.mode != configuration.configuration.mode.toEntity()
                ) {
                    closeOrphanTripWithModeMismatch(orphan)
                    continue
                }

                // Any type other than ONLINE goes through the stale-trip rule.
                if (orphan.type == ConnectivityEntity.ONLINE) {
                    checkOrphanTrip(orphan)
                } else {
                    checkStaleTrip(orphan)
                }
            }
        } catch (e: Throwable) {
            // A throw on one trip ends the whole pass, and the remaining trips wait for the next
            // pass 15 minutes later.
            Log.e("Failed to close orphan trips", throwable = e, tag = LogTag.WATCHDOG)
        } finally {
            nextOrphanCheck = now() + ORPHAN_RETRY_DELAY
        }
    }

    private fun checkStaleTrip(trip: TripEntity) {
        // Only the start time counts here; for example, a trip started at 09:00 becomes closable
        // at the first pass after 09:10.
        if (trip.startTime.isOlderThan(ORPHAN_TIMEOUT)) {
            val bleManager = bleManager ?: return
            // A busy connection leaves the trip open, and it is looked at again only at the next
            // pass after ORPHAN_RETRY_DELAY.
            if (bleManager.isAnyConnectionBusy) {
                // wait until the transfer finishes
                Log.w(
                    "Found orphan " + trip.type + "' trip '" + trip.remoteId + "' started on '" + trip.startTime.iso8601 + "' but crash buffer download is in progress",
                    tag = LogTag.WATCHDOG,
                )
                return // continue
            }
            Log.w(
                "Found orphan '" + trip.type + "' trip '" + trip.remoteId + "' started on '" + trip.startTime.iso8601 + "'",
                tag = LogTag.WATCHDOG,
            )
            closeOrphanTrip(trip)
        }
    }

    private fun checkOrphanTrip(trip: TripEntity) {
        val configuration = configurationManager ?: return

        // Online orphans are closed here only in AUTOMATIC detection mode; in any other mode they
        // stay open unless their mode mismatches.
        if (configuration.configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
            return
        }
        val tripId = trip.entityId
        // A trip with no entityId has nothing to look up and is left open.
        tripId?.let {
            val lastLocation = tripDao.getLastLocation(it)
            if (lastLocation == null) {
                // Without any location, the trip is judged by its start time
                val allowedIdleTimeout = if (configuration.configuration.mode == ConfigurationMode.SENSOR) {
                    tripCommon.stopDelayMillis
                } else {
                    tripCommon.idleTimeoutMillis
                }
                if (trip.startTime.isOlderThan(allowedIdleTimeout)) {
                    Log.w(
                        "Found orphan " + trip.type + " trip '" + trip.remoteId + "' started on '" + trip.startTime.iso8601 + "' without any GPS position",
                        tag = LogTag.WATCHDOG,
                    )
                    closeOrphanTrip(trip)
                }
                return
            }

            // With at least one location, the age of the newest point is what counts, compared
            // with restartIntervalMillis rather than the idle timeout.
            if (lastLocation.timestamp.isOlderThan(tripCommon.restartIntervalMillis)) {
                Log.w(
                    "Found orphan '" + trip.type + "' trip '" + trip.remoteId + "' started on '" + trip.startTime.iso8601 + "' with last GPS position collected on '" + lastLocation.timestamp.iso8601 + "'",
                    tag = LogTag.WATCHDOG,
                )
                closeOrphanTrip(trip)
            }
        }
    }

    private fun closeOrphanTripWithModeMismatch(trip: TripEntity) {
        val configuration = configurationManager ?: return

        val expectedMode = configuration.configuration.mode.toEntity()
        val mode = trip.mode
        // The configuration is read again here, so a trip whose mode now matches is left open.
        if (expectedMode == mode) {
            return
        }
        Log.w(
            "Found orphan '" + trip.type + "' trip '" + trip.remoteId + "' started on '" + trip.startTime.iso8601 + "' with mode '" + mode + "' != '" + expectedMode + "'",
            tag = LogTag.WATCHDOG,
        )
        closeOrphanTrip(trip)
    }

    private fun closeOrphanTrip(trip: TripEntity) {
            val tripId = trip.entityId ?: return
            Log.i(
                "Closing orphan '" + trip.type + "' trip '" + trip.remoteId + "' started on '" + trip.startTime.iso8601 + "'",
                tag = LogTag.WATCHDOG,
            )
            // A trip in POSSIBLE_STOP loses its stored locations before it is marked finished.
            if (trip.status == TripEntityStatus.POSSIBLE_STOP) {
                // also delete the locations of the trip
                tripDao.deleteLocations(tripId)
            }
            // The status is set to FINISHED and the end time to the trip's last recorded point, and
            // listeners hear of the end only after both have run.
            orphanDao.setTripStatus(tripId, TripEntityStatus.FINISHED)
            orphanDao.updateTripEndTime(tripId)
            notifyOrphanTripEnded(tripId, trip.type.toConnectivityState())
    }

    private fun notifyOrphanTripEnded(tripId: Long, connectivityState: ConnectivityState) {
        listeners.forEachListener { listener -> listener.onOrphanTripEnded(tripId, connectivityState) }
    }

    /**
     * The executor is handed to subscribe together with the listener, for use when the listener is
     * called back.
     */
    fun addListener(listener: WatchdogListener, executor: Executor) {
        subscribe(listener, executor)
    }

    fun removeListener(listener: WatchdogListener) {
        unsubscribe(listener)
    }

    private fun notifyRootPermissionsDetected(list: List<RootPermissionInfo>) {
        listeners.forEachListener { it.onRootPermissionsDetected(list) }
    }

    // TripDetectorListener
    override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {}

    override fun onTripCrashReceived(
        crash: CrashEvent,
        device: DeviceInfo,
        trip: Trip?,
    ) {}

    override fun onTripEventReceived(
        event: DetectedEvent,
        device: DeviceInfo,
        trip: Trip?,
    ) {}

    override fun onTripLocationUpdated(location: Location, trip: Trip?) {}

    override fun onTripNotStarted(trip: Trip) {}

    override fun onTripStarted(trip: Trip) {
        // A trip start makes the root check due again; it runs on the next tick that passes the
        // runWatchdog gate.
        nextRootCheck = Long.DISTANT_PAST
    }

    override fun onTripStateMachineUpdated(
        state: TripState,
        event: TripEvent,
    ) {}

    override fun onTripStopped(trip: Trip) {}

    private fun setState(state: WatchdogState) {
        lock.withLock { this.state = state }
    }

    private fun getState(): WatchdogState {
        lock.withLock {
            return state
        }
    }

    fun startWatchdog() {
        lock.withLock {
            // Calling getState here re-enters the lock that is already held, which ReentrantLock
            // allows.
            if (getState() != WatchdogState.IDLE) {
                Log.v(
                    "Not starting watchdog because it's already running",
                    tag = LogTag.WATCHDOG,
                    target = LogTarget.CONSOLE,
                )
                return
            }

            Log.i("Starting watchdog", tag = LogTag.WATCHDOG)

            // Register myself to trip detector
            tripDetector?.subscribe(this, executor)

            // Cancels any timer that is still set before a new one replaces it.
            timer?.cancel()
            timer = fixedRateTimer(
                period = WATCHDOG_PERIOD,
                unit = TimeUnit.MILLISECONDS,
                callback = { runWatchdog() },
            )
            setState(WatchdogState.RUNNING)
            stateChanged.signalAll()
        }
    }

    fun stopWatchdog() {
        lock.withLock {
            if (getState() == WatchdogState.IDLE) {
                Log.v(
                    "Not stopping watchdog because it's not running",
                    tag = LogTag.WATCHDOG,
                    target = LogTarget.CONSOLE,
                )
                return
            }

            Log.i("Stopping watchdog", tag = LogTag.WATCHDOG)

            // Resetting both due times makes a later startWatchdog run the root and orphan checks
            // on its first tick.
            nextRootCheck = Long.DISTANT_PAST
            nextOrphanCheck = Long.DISTANT_PAST

            tripDetector?.unsubscribe(this)

            timer?.cancel()
            timer = null

            // Together with the reset due times, this lets the first tick after a restart pass the
            // runWatchdog gate.
            lastRunTime = Long.DISTANT_PAST

            setState(WatchdogState.IDLE)
            stateChanged.signalAll()
        }
    }

    companion object {
        /**
         * ORPHAN_TIMEOUT is the stale-trip age limit, ORPHAN_RETRY_DELAY the gap between orphan
         * scans and ROOT_CHECK_INTERVAL the gap between root checks; all are in milliseconds.
         */
        val ORPHAN_TIMEOUT = TimeUnit.MINUTES.toMillis(10)
        val ORPHAN_RETRY_DELAY = TimeUnit.MINUTES.toMillis(15)
        val ROOT_CHECK_INTERVAL = TimeUnit.HOURS.toMillis(12)
        /**
         * WATCHDOG_PERIOD is the timer period, and WATCHDOG_TOLERANCE is the slack that
         * runWatchdog subtracts from it.
         */
        val WATCHDOG_PERIOD = TimeUnit.SECONDS.toMillis(60)
        val WATCHDOG_TOLERANCE = TimeUnit.SECONDS.toMillis(1)
    }
}
