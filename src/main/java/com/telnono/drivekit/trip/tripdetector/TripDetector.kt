/*
 * Decides when a driving trip begins and ends by running a four-state machine (IDLE,
 * POSSIBLE_START, TRIP, POSSIBLE_STOP) fed by callbacks from the battery, Bluetooth, Android Auto,
 * location, motion, multidriver, network, watchdog and configuration sources. Callbacks turn raw
 * signals into TripEvents and pass them to checkPossibleStart (leaving IDLE), checkPossibleStart2
 * (confirming a start or going back to TRIP), checkPossibleStop or checkStop. Those checks call
 * the switchTo methods, which record the transition, update the stored trip, start or stop the
 * detectors, set the GPS frequency and publish copies to listeners through the notifier classes.
 * The session state (ongoingTrip, detectorState and the machine) is guarded by one reentrant lock,
 * and several timers and delayed tasks end or retry a session. start() subscribes to every source
 * and resumes a stored trip, and stop() undoes this and closes any open session.
 */
package com.telnono.drivekit.trip.tripdetector

import androidx.lifecycle.LiveData
import com.telnono.drivekit.androidauto.AndroidAutoListener
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.model.BatteryLevel
import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.BatteryInfo
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.common.now
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.extensions.dropped
import com.telnono.octokit.extensions.fromKmhToMs
import com.telnono.octokit.extensions.fromMsToKmh
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.windows
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.component.inject
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import androidx.lifecycle.Observer
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.drivekit.utils.root.RootPermissionInfo
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.executors.HandlerExecutor
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.extensions.launchAndWait
import com.telnono.drivekit.statemachine.StateTransition
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.TripStatus
import kotlin.Lazy
import kotlin.time.Duration.Companion.seconds
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.trip.model.toTripMode
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import org.koin.core.scope.Scope
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.octokit.common.Version
import com.telnono.drivekit.eventdetector.model.EventDetectorState
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.motion.sensor.MotionState
import com.telnono.octokit.extensions.getIso8601
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.extensions.batteryUsedPercent
import com.telnono.drivekit.extensions.consumptionRate
import com.telnono.drivekit.extensions.formatDuration
import com.telnono.drivekit.extensions.isMostlyCharging
import com.telnono.drivekit.extensions.isMostlyUnplugged
import com.telnono.drivekit.extensions.locationDistanceKm
import com.telnono.drivekit.extensions.stopCount
import kotlin.time.Duration.Companion.milliseconds
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.bluetooth.connection.BluetoothConnection
import com.telnono.drivekit.bluetooth.model.DeviceException
import com.telnono.drivekit.common.buildKey
import com.telnono.drivekit.configuration.isEventDetectionEnabled
import com.telnono.drivekit.configuration.isMotionSensorEnabled
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripType
import com.telnono.drivekit.network.implementation.ngp.model.toEventType
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.trip.extensions.isIdleAwaitingNetwork
import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.service.DriveKitService
import com.telnono.drivekit.bluetooth.model.BleManagerState
import com.telnono.drivekit.configuration.isBluetoothEnabled
import com.telnono.drivekit.configuration.isGeofencingEnabled
import com.telnono.drivekit.configuration.isMotionActivityEnabled
import com.telnono.drivekit.configuration.isMultiDriverEnabled
import com.telnono.drivekit.configuration.isOfflineDetectionEnabled
import com.telnono.drivekit.network.NetworkState
import kotlin.jvm.internal.FunctionAdapter
import com.telnono.drivekit.eventdetector.model.AccelerationSample

/**
 * Listens to battery, bluetooth, location, motion and other changes to decide
 * when a trip starts and when it stops.
 */
class TripDetector : ListenedBy<TripDetectorListener>, ScopedKoinComponent, BatteryListener, BleManagerListener,
    AndroidAutoListener, ConfigurationProvider, ConfigurationListener, GeofencingListener, LocationManagerListener,
    MotionListener, ActivityListener, MultidriverListener, NetworkServiceListener, WatchdogListener {

    /**
     * Burst lengths in milliseconds. scheduleStopCheck picks one of them from the battery and
     * activity state, and startIdleTimer uses the default one. Each value sets how long
     * startGpsCountdown keeps FAST location updates before GpsFrequencyReducerTask goes back to
     * SLOW.
     */
    companion object {

        /** Default delay before retrying GPS to detect a stop. */
        private val DELAY_TO_RETRY_GPS_TO_DETECT_STOP = 20.seconds.inWholeMilliseconds
        /**
         * Used when the phone is charging. scheduleStopCheck tests charging first, so this 30 s
         * burst wins even when the user is also walking or the battery mode is LOW.
         */
        private val DELAY_TO_RETRY_GPS_PHONE_CHARGING = 30.seconds.inWholeMilliseconds
        /**
         * Used when the battery mode is LOW and the phone is not charging. This is the shortest
         * burst at 5 s, which keeps the GPS on for the least time.
         */
        private val DELAY_TO_RETRY_GPS_PHONE_LOW_POWER = 5.seconds.inWholeMilliseconds
        /**
         * Used when a recent RUNNING or WALKING activity is reported and neither battery case
         * applies.
         */
        private val DELAY_TO_RETRY_GPS_USER_RUNNING_OR_WALKING = 15.seconds.inWholeMilliseconds
    }

    /**
     * Needed by ConfigurationProvider. remoteConfiguration below returns a copy of this manager's
     * remote configuration, and start/stop subscribe and unsubscribe this detector to its updates.
     */
    override val configurationManager by inject<ConfigurationManager>()
    /**
     * Every collaborator is held as a Koin Lazy, so it is only resolved on the first `.value`
     * access. A manager that stays disabled by configuration is then never built by this class.
     */
    val batteryManager: Lazy<BatteryMonitor> = inject()
    val bluetoothManager: Lazy<BluetoothConnectionManager> = inject()
    val androidAutoManager: Lazy<AndroidAutoService> = inject()
    val distractionsManager: Lazy<DistractionManager> = inject()
    val drivingDetector: Lazy<DrivingDetector> = inject()
    val eventDetector: Lazy<EventDetector> = inject()
    val geofencingManager: Lazy<GeofencingManager> = inject()
    val locationManager: Lazy<LocationManager2> = inject()
    val activityRecognizer: Lazy<MotionActivityProvider> = inject()
    val motionSensor: Lazy<MotionSensor> = inject()
    val multiDriverManager: Lazy<MultiDriverManager> = inject()
    val networkManager: Lazy<NetworkService> = inject()
    val tripConfig: Lazy<TripConfig> = inject()
    val offlineDetector: Lazy<TripOfflineDetector> = inject()
    /**
     * Started at the end of start() and stopped in stop(). The detector does not call it
     * otherwise.
     */
    internal val originEstimator: Lazy<TripOriginEstimator> = inject()
    /**
     * Subscribed in start() and unsubscribed in stop(). Root detection arrives through
     * onRootPermissionsDetected and ends any open session.
     */
    internal val watchdog: Lazy<WatchdogManager> = inject()

    /**
     * Storage for the data recorded against the ongoing trip id. The methods here wrap writes in
     * try/catch so that a storage failure is logged and does not stop state handling.
     */
    val batteryRepository: Lazy<BatteryRepository> = inject()
    val crashRepository: Lazy<CrashRepository> = inject()
    val distractionRepository: Lazy<DistractionRepository> = inject()
    val eventRepository: Lazy<EventRepository> = inject()
    val locationRepository: Lazy<LocationRepository> = inject()
    val motionRepository: Lazy<MotionRepository> = inject()
    /**
     * Gets one record per state transition from onStateTransition. checkTripResume also writes a
     * stop transition directly with saveTransition, and logTripSummary reads them back.
     */
    internal val transitionRepository: Lazy<TransitionRepository> = inject()
    val tripRepository: Lazy<TripRepository> = inject()

    // Listeners
    override val listeners = SubscriptionsBag<TripDetectorListener>()

    // Locking
    val stateLock: Lock = ReentrantLock()
    /**
     * Signalled with signalAll after detectorState changes in start() and stop(). Both calls
     * happen while stateLock is held, as Condition requires.
     */
    val stateCondition: Condition = stateLock.newCondition()

    // Executor
    val executor: SerialExecutor by inject()

    // Machine status
    var stateMachine = TripDetectorStateMachine()
        private set
    /**
     * Read-only view of the machine for the top-level timer tasks and callbacks, which read its
     * state to decide whether to act.
     */
    val tripState: TripDetectorStateMachine get() = stateMachine

    /**
     * RUNNING between a completed start() and the next stop(). startManualTrip and stopManualTrip
     * refuse to act unless it is RUNNING. The getter takes stateLock, so a caller on another
     * thread sees the value written under the lock.
     */
    var detectorState = TripDetectorState.IDLE
        get() = stateLock.withLock { field }
        private set

    /**
     * The stored trip of the current session. It is set when a possible start is inserted or
     * resumed and cleared on the switch to idle or on a failed start or resume. Outside the class
     * it can only be changed through setOngoingTrip.
     */
    var ongoingTrip: Trip? = null
        get() = stateLock.withLock { field }
        private set
    /**
     * Planar acceleration magnitude of the last sample that crossed the threshold, starting at
     * 0.0. For example, with a threshold of 300 a first sample with x=300 and y=400 gives 500, and
     * 500−0 ≥ 300 counts and makes 500 the reference. A next sample of 600 differs by only 100 and
     * is ignored.
     */
    var referenceForce: Double = 0.0

    /**
     * Pending retry of scheduleTripStart. Each call cancels and replaces it, so at most one retry
     * chain runs at a time.
     */
    var delayedTripTask: TimerTask? = null
    /**
     * Time of the last Bluetooth acceleration that crossed the threshold, or DISTANT_PAST before
     * any. checkStop only uses it in its log message, and the stop decisions read lastSeenTime,
     * which is set at the same moment.
     */
    var lastAccelerationTime = Long.DISTANT_PAST
    /**
     * Stored device of a trip resumed by checkTripResume. scheduleConnect does nothing while it is
     * null. It is cleared on a failed resume and by ConnectionRetryCallback after the last
     * attempt.
     */
    var connectedDevice: DeviceInfo? = null
    var retryCount: Int = 0
    /**
     * Pending timeout of the POSSIBLE_START window. Non-null means scheduled. StartWindowTimerTask
     * clears it in a finally block when it fires, and cancelStartWindowCountdown clears it when it
     * is cancelled.
     */
    var startWindowTask: TimerTask? = null
    /**
     * Pending countdown from startIdleCountdown. IdleTimerTask sets it to null before it calls
     * checkStop, so checkStop's WALKING branch no longer takes the expired countdown as pending.
     */
    var idleTimerTask: TimerTask? = null
    /**
     * Set by subscribeStorageObserver on the main thread and cleared by detachTripObserver. It
     * holds the stored trip's LiveData for as long as onTripChanged is registered on it.
     */
    var tripLiveData: LiveData<Trip?>? = null
    /**
     * Updates from the stored trip run on the serial executor rather than on the LiveData callback
     * thread. A null emission, or one of a trip that is no longer ongoing, is ignored, so the
     * ongoing trip is never cleared or replaced this way.
     */
    private val onTripChanged = { trip: Trip? -> executor.launch { trip?.takeIf { it.id == ongoingTrip?.id }?.let(::setOngoingTrip) } }

    /**
     * True in any of the three session states. Callers use it to skip work (battery rows, root
     * checks, orphan trips) while idle.
     */
    fun isInTripSession(): Boolean
        = setOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP).contains(stateMachine.state)

    /**
     * LiveData only accepts removeObserver on the main thread, so the detach is posted there.
     * stop() waits for it for at most 500 ms.
     */
    private fun awaitMainThreadSync() {
        HandlerExecutor.MAIN.launchAndWait(500L, TimeUnit.MILLISECONDS) { detachTripObserver() }
    }

    // Observes the stored trip so that every update is applied to the ongoing trip
    private fun subscribeStorageObserver(tripId: Long) {
        try {
            stateLock.withLock {
                // observeForever must run on the main thread. observeTripStorageOnMain posts this
                // method there. A failure is only logged, and the trip goes on without storage
                // updates.
                val trip = tripRepository.value.observeTrip(tripId)
                // The Observer wraps the same onTripChanged instance that detachTripObserver later
                // matches through ObserverFunctionAdapter equality, so the same property must be
                // used in both places.
                trip.observeForever(Observer(onTripChanged))
                tripLiveData = trip
            }
        } catch (e: Throwable) {
            Log.e("Failed to subscribe storage observer for trip '$tripId'", throwable = e, tag = LogTag.TRIP)
        }
    }

    // While a start is still possible, retries the Bluetooth connection until a device is connected
    fun scheduleTripStart(delay: Long) {
        // Cancelling first means a new call replaces any earlier chain instead of running beside
        // it.
        delayedTripTask?.cancel()
        delayedTripTask = delayedTask(delay) {
            // The chain ends as soon as the machine has left POSSIBLE_START, whether it went to
            // TRIP or back to IDLE.
            if (stateMachine.state != TripState.POSSIBLE_START) return@delayedTask

            val connectedDevices = bluetoothManager.value.connectedDevices2
            val pendingDevices = bluetoothManager.value.pendingDevices

            // With nothing connected and nothing pending, the stored devices are asked to connect
            // and a check is scheduled again after btReconnectDelayMillis.
            if (connectedDevices.isEmpty() && pendingDevices.isEmpty()) {
                Log.d("Trying to connect to any trip detection enabled device", tag = LogTag.TRIP)
                bluetoothManager.value.connectStoredDevices()
                scheduleTripStart(delay = tripConfig.value.btReconnectDelayMillis)
            } else if (pendingDevices.isNotEmpty()) {
                scheduleTripStart(delay = tripConfig.value.btReconnectDelayMillis)
            }
        }
    }

    /**
     * Reads detectorState through its locked getter.
     */
    fun isRunning(): Boolean = detectorState == TripDetectorState.RUNNING

    /**
     * A trip already got past its possible start: it is recording or possibly stopping.
     */
    fun isTripInProgress(): Boolean =
        ongoingTrip != null && stateMachine.state.oneOf(TripState.TRIP, TripState.POSSIBLE_STOP)

    /**
     * Speed alone does not end a possible stop while the user is on foot, or while the trip's
     * device that caused it is still disconnected.
     */
    fun shouldStayInPossibleStop(): Boolean = isWalkingOrRunning() ||
        (stateMachine.lastEvent == TripEvent.DEVICE_DISCONNECTED && !isDeviceConnected())

    /**
     * Both ends are inclusive, and an open trip (endTime null) counts as ending at Long.MAX_VALUE.
     * For example, a trip starting at 1000 with no end contains a crash at 1000 and any later one,
     * but not one at 999.
     */
    fun isCrashInTrip(trip: Trip, crash: CrashEvent): Boolean =
        crash.timestamp >= trip.startTime && crash.timestamp <= (trip.endTime ?: Long.MAX_VALUE)

    // Event strength is the planar peak acceleration, on the scale of accelerationThreshold.
    private val Trip.eventThreshold: Float get() = tripConfig.value.accelerationThreshold
    /**
     * Only x and y of the peak sample are used. For example, x=3 and y=4 give a level of 5,
     * whatever z is.
     */
    private val DetectedEvent.level: Double get() = sqrt(maxValue.x.pow(2) + maxValue.y.pow(2))
    /**
     * Crashes use their impact value directly as the level.
     */
    private val CrashEvent.level: Double get() = impact
    // Distance in km along the trip's stored valid fixes.
    private val Trip.distance: Double? get() = id?.let { locationRepository.value.getTripLocations(it).locationDistanceKm() }

    // Leaves no timer running after a failed resume; the state machine starts over from IDLE.
    private fun cleanUp() {
        cancelIdleCountdown()
        cancelTripTimer()
        cancelStartWindowCountdown()
        // Only the timers and the machine are reset here. checkTripResume clears connectedDevice
        // and ongoingTrip itself after calling this.
        stateMachine.reset()
    }

    /**
     * Called when assisted mode finds no trip detection device at a possible start. The trip is
     * still inserted without a deviceId, and this only asks the Bluetooth manager to connect the
     * stored devices.
     */
    private fun onOrphanTimeout() {
        Log.w("No trip detection device is connected: trying the stored devices", tag = LogTag.TRIP)
        bluetoothManager.value.connectStoredDevices()
    }

    // Keeps the new trip in step with its stored row and, with a device, retries the connection
    // while the start is still possible.
    private fun scheduleRecheck(tripId: Long) {
        observeTripStorageOnMain(tripId)
        // SENSOR mode uses no Bluetooth device, so only the storage observation is set up there.
        if (configuration.mode != ConfigurationMode.SENSOR) scheduleTripStart(tripConfig.value.btReconnectDelayMillis)
    }

    /**
     * True when a Bluetooth connection exists outside SENSOR mode, or when the last activity is
     * AUTOMOTIVE and not older than deviceReconnectTimeoutMillis.
     */
    fun hasCarConnection(): Boolean = isDeviceConnected() || isAutomotive()

    /**
     * These flags only stay correct because every task nulls its own field when it runs and every
     * cancel method nulls it when it cancels.
     */
    fun isIdleCountdownScheduled(): Boolean = idleTimerTask != null

    /**
     * countdownTask is the GPS frequency countdown started by startGpsCountdown and cleared by
     * GpsFrequencyReducerTask.
     */
    fun isTripTimerScheduled(): Boolean = countdownTask != null

    fun isStartWindowScheduled(): Boolean = startWindowTask != null

    /**
     * With no countdown pending this does nothing and logs nothing, so callers may call it without
     * checking first.
     */
    fun cancelIdleCountdown() {
        if (idleTimerTask != null) {
            Log.d("Countdown to idle timer canceled", tag = LogTag.TRIP)
            idleTimerTask?.cancel()
            idleTimerTask = null
        }
    }

    /**
     * Cancels the GPS countdown without changing the frequency. Whatever frequency was last
     * applied stays in force until something applies another.
     */
    fun cancelTripTimer() {
        countdownTask?.cancel()
        countdownTask = null
    }

    /**
     * Same pattern as cancelIdleCountdown: it logs only when a window was pending, then cancels it
     * and clears the field.
     */
    fun cancelStartWindowCountdown() {
        if (startWindowTask != null) {
            Log.d("Countdown to cancel '${TripState.POSSIBLE_START}' window canceled", tag = LogTag.TRIP)
            startWindowTask?.cancel()
            startWindowTask = null
        }
    }

    /*/////////////////////////////////////////////////
    Battery
     */////////////////////////////////////////////////

    override fun onBatteryStateChanged(state: BatteryChargeState) {
        // saveBatteryInfo returns at once outside a trip session, so battery changes only add rows
        // while a trip is open.
        saveBatteryInfo()
    }

    override fun onBatteryModeChanged(mode: BatteryLevel) {
        // A change to LOW during a session goes to checkStop(BATTERY_LOW), which only ends the
        // trip in SENSOR mode.
        checkBatteryLow()
    }

    override fun onBatteryLevelChanged(level: Int) {
        saveBatteryInfo()
    }

    override fun onBatteryPowerSaveModeChanged(mode: Boolean) {
        saveBatteryInfo()
    }

    /*/////////////////////////////////////////////////
    AndroidAuto
     */////////////////////////////////////////////////

    override fun onCarConnected() {
        // From IDLE a car connection can open a possible start. From POSSIBLE_STOP it is offered
        // to checkPossibleStart2 to go back to TRIP. Other states ignore it.
        if (stateMachine.state == TripState.IDLE) checkPossibleStart(TripEvent.CAR_CONNECTED)
        else if (stateMachine.state == TripState.POSSIBLE_STOP) checkPossibleStart2(TripEvent.CAR_CONNECTED)
    }

    override fun onCarDisconnected() {
        // Only a recording trip reacts. checkPossibleStop moves it to POSSIBLE_STOP whatever the
        // mode.
        if (stateMachine.state == TripState.TRIP) checkPossibleStop(TripEvent.CAR_DISCONNECTED)
    }

    /*/////////////////////////////////////////////////
    BleManagerListener
     */////////////////////////////////////////////////

    override fun onBleManagerSwitchedOffSystemService() {
        //nothing to do in this case
    }

    /**
     * Defers to the listener interface's own implementation.
     */
    override fun onBleManagerCrashDownloadFailed(device: BleConnection, crashType: CrashType, throwable: Throwable) = super.onBleManagerCrashDownloadFailed(device, crashType, throwable)

    /*/////////////////////////////////////////////////
    LocationManagerListener
     */////////////////////////////////////////////////

    override fun onLocationManagerError(error: LocationError) {
        // Without an ongoing trip there is nothing to stop, so errors are ignored before the state
        // is even checked.
        val trip = ongoingTrip ?: return //only if it exists a trip in progress...

        if (stateMachine.state == TripState.IDLE) {
            //nothing to do in this case
            return
        }

        // Only two error kinds end the session. Both event types are in checkStop's unconditional
        // stop group, so the log text is the only thing that depends on the state. Any other
        // LocationError returns without action.
        val event = when(error) {
            is LocationError.PermissionDenied -> {
                if (stateMachine.state == TripState.POSSIBLE_START)
                    Log.e("Not starting trip ${trip.remoteId} because location permission have been denied", throwable = error, tag = LogTag.TRIP)
                else
                    Log.e("Stopping trip ${trip.remoteId} because location permission have been denied", throwable = error, tag = LogTag.TRIP)

                TripEvent.NO_PERMISSION
            }
            is LocationError.ServicesDisabled -> {
                if (stateMachine.state == TripState.POSSIBLE_START)
                    Log.e("Not starting trip ${trip.remoteId} because location services have been disabled", throwable = error, tag = LogTag.TRIP)
                else
                    Log.e("Stopping trip ${trip.remoteId} because location services have been disabled", throwable = error, tag = LogTag.TRIP)

                TripEvent.LOCATION_SERVICES_DISABLED
            }
            else -> return
        }

        checkStop(event)
    }

    /*/////////////////////////////////////////////////
    MultidriverListener
     */////////////////////////////////////////////////

    override fun onMultidriverConnectionRequestAccepted(request: ConnectionRequest) {
        // Only a trip waiting in POSSIBLE_START reacts. checkPossibleStart2 then decides whether
        // this event is enough to confirm it.
        if (stateMachine.state == TripState.POSSIBLE_START) checkPossibleStart2(TripEvent.CONNECTION_REQUEST_ACCEPTED)
    }

    override fun onMultidriverConnectionRequestDiscarded(request: ConnectionRequest) {
        // checkStop only ends the trip for this event in MULTIDRIVER mode.
        if (stateMachine.state == TripState.POSSIBLE_START) checkStop(TripEvent.CONNECTION_REQUEST_DISCARDED)
    }

    override fun onMultidriverConnectionRequestProximityLost(request: ConnectionRequest) {
        // DEVICE_UNAVAILABLE ends the possible start in every mode except SENSOR.
        if (stateMachine.state == TripState.POSSIBLE_START) checkStop(TripEvent.DEVICE_UNAVAILABLE)
    }

    /*/////////////////////////////////////////////////
    NetworkServiceListener
     */////////////////////////////////////////////////

    override fun onNetworkServiceConfigurationInvalidated(newConfiguration: NetworkConfiguration) {
        // dispose() stops the detector, which closes any open session, and then closes the trip,
        // event and crash repositories.
        dispose() //dispose TripDetector resources
    }

    override fun onNetworkServiceUserActivated(userId: Long) {}

    /*/////////////////////////////////////////////////
    WatchdogListener
     */////////////////////////////////////////////////

    override fun onRootPermissionsDetected(failedChecks: List<RootPermissionInfo>) {
        // ROOT_PERMISSION is in checkStop's unconditional group, so a detection during a session
        // ends it whenever detection is automatic.
        if (!isInTripSession()) return

        checkStop(tripEvent = TripEvent.ROOT_PERMISSION)
    }


    var possibleStartTask: TimerTask? = null
    /**
     * Time of the last Bluetooth acceleration that crossed the threshold, and 0L before any.
     * isLastSeenRecent reads it to hold back START_FAILURE and SLOW_SPEED stops.
     */
    var lastSeenTime: Long = 0L
    /**
     * Number of consecutive location jumps. It goes back to 0 on a non-jump location and on a
     * successful switch to idle.
     */
    var attemptCount = 0
    /**
     * Pending task of scheduleConnect. Each call cancels and replaces it.
     */
    var batteryCheckTask: TimerTask? = null
    /**
     * Pending GPS frequency countdown. Its non-null state is what isTripTimerScheduled reports.
     */
    var countdownTask: TimerTask? = null
    var pendingTimerTask: TimerTask? = null

    /**
     * Always false in SENSOR mode, whatever the Bluetooth manager reports.
     */
    fun isDeviceConnected(): Boolean {
        val deviceConnected = configuration.mode != ConfigurationMode.SENSOR && bluetoothManager.value.hasConnections()
        return deviceConnected
    }

    /**
     * The activity counts only if it is not older than 60000 ms (one minute). A stale WALKING
     * report does not keep a trip in POSSIBLE_STOP.
     */
    fun isWalkingOrRunning(): Boolean {
        val activity = activityRecognizer.value.currentActivity
        return activity.type.oneOf(ActivityType.RUNNING, ActivityType.WALKING) && !activity.date.isOlderThan(60000L)
    }

    /**
     * Unlike isWalkingOrRunning, the age limit here comes from tripConfig's
     * deviceReconnectTimeoutMillis.
     */
    fun isAutomotive(): Boolean {
        val activity = activityRecognizer.value.currentActivity
        return activity.type == ActivityType.AUTOMOTIVE && !activity.date.isOlderThan(tripConfig.value.deviceReconnectTimeoutMillis)
    }

    /**
     * FULL counts as charging, so a full battery on a charger also selects the charging burst
     * length.
     */
    fun isBatteryCharging(): Boolean {
        return batteryManager.value.chargingState.oneOf(BatteryChargeState.CHARGING, BatteryChargeState.FULL)
    }

    fun isBatteryLow(): Boolean {
        return batteryManager.value.mode == BatteryLevel.LOW
    }

    // Whether an automatic trip can be recorded with the current configuration
    fun isAutoStartEligible(): Boolean {
        // Gate for leaving IDLE. SENSOR needs location permission and a battery that is not LOW.
        // ASSISTED also needs no firmware update in progress and an available device. MULTIDRIVER
        // needs an active multidriver setup with several drivers.
        return when (configuration.mode) {
            ConfigurationMode.SENSOR -> {
                locationManager.value.hasPermission() &&
                        !isBatteryLow()
            }
            ConfigurationMode.ASSISTED -> {
                locationManager.value.hasPermission() &&
                        !bluetoothManager.value.isAnyFirmwareUpdating() &&
                        bluetoothManager.value.hasAvailableDevice()
            }
            ConfigurationMode.MULTIDRIVER -> {
                locationManager.value.hasPermission() &&
                        !bluetoothManager.value.isAnyFirmwareUpdating() &&
                        multiDriverManager.value.isMultiDriverActive() &&
                        multiDriverManager.value.hasMultipleDrivers()
            }
        }
    }

    fun isAutoStartEligibleWithBluetooth(): Boolean {
        // Gate used by checkPossibleStart2. It differs from isAutoStartEligible only in the device
        // tests: hasActiveDevice instead of hasAvailableDevice in ASSISTED, and isMultiDriverReady
        // instead of hasMultipleDrivers in MULTIDRIVER.
        return when (configuration.mode) {
            ConfigurationMode.SENSOR -> {
                locationManager.value.hasPermission() &&
                        !isBatteryLow()
            }
            ConfigurationMode.ASSISTED -> {
                locationManager.value.hasPermission() &&
                        !bluetoothManager.value.isAnyFirmwareUpdating() &&
                        bluetoothManager.value.hasActiveDevice()
            }
            ConfigurationMode.MULTIDRIVER -> {
                locationManager.value.hasPermission() &&
                        !bluetoothManager.value.isAnyFirmwareUpdating() &&
                        multiDriverManager.value.isMultiDriverActive() &&
                        multiDriverManager.value.isMultiDriverReady()
            }
        }
    }

    fun checkPossibleStop(event: TripEvent) {
        // Everything runs under stateLock. Manual detection mode ignores all automatic stop
        // signals.
        stateLock.withLock {
            if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
                return
            }

            when (event) {
                // The device branch first moves to POSSIBLE_STOP and then tries to reconnect the
                // trip's own stored device.
                TripEvent.DEVICE_DISCONNECTED -> {
                    if (configuration.mode == ConfigurationMode.SENSOR) {
                        return
                    }
                    switchToPossibleStop(event)
                    // switchToPossibleStop logs and swallows its failures, so the state is read
                    // again to see whether the move happened.
                    if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                        // as soon as device is disconnected, try to reconnect
                        val ongoingTrip = ongoingTrip ?: return
                        val deviceId = ongoingTrip.deviceId ?: return
                        val disconnectedDevice = bluetoothManager.value.findStoredDeviceById(deviceId)
                        if (disconnectedDevice != null) {
                            // The callback can run after this lock is released. It checks the
                            // state again and only ends the trip if it is still in POSSIBLE_STOP.
                            // checkStop takes the lock itself and, outside SENSOR, stops for
                            // DEVICE_DISCONNECTED.
                            bluetoothManager.value.connect(disconnectedDevice, true) { result ->
                                if (result.isFailure) {
                                    // reconnect failed
                                    if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                                        checkStop(event)
                                    }
                                }
                            }
                        }
                    }
                }

                // Unlike the device and park events, a car disconnection moves to POSSIBLE_STOP in
                // every mode, SENSOR included.
                TripEvent.CAR_DISCONNECTED -> {
                    switchToPossibleStop(event)
                }

                // Park events come from a connected device, which SENSOR mode does not use.
                TripEvent.PARK -> {
                    if (configuration.mode == ConfigurationMode.SENSOR) {
                        return
                    }
                    switchToPossibleStop(event)
                }

                // A walking trip waits for startIdleCountdown. When it expires, IdleTimerTask
                // calls checkStop(WALKING). Until then checkStop drops WALKING events.
                TripEvent.WALKING -> {
                    switchToPossibleStop(event)
                    if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                        startIdleCountdown(event)
                    }
                }

                // not expected event
                else -> {
                    val mode = configuration.mode
                    Log.e("Unhandled event '$event' in check possible stop with configuration '$mode'", tag = LogTag.TRIP)
                }
            }
        }
    }

    /**
     * Confirms a possible start into TRIP, or brings a POSSIBLE_STOP back to TRIP. The branch is
     * chosen by the event's ordinal, its position in TripEvent's declaration order, so reordering
     * TripEvent's constants changes which events take which branch. A branch that does not return
     * ends at the switchToTrip call after the when.
     */
    fun checkPossibleStart2(event: TripEvent) {
        stateLock.withLock {
            if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
                return
            }

            // not enough configuration to switch to trip
            if (!isAutoStartEligibleWithBluetooth()) {
                return
            }

            try {
                // A missing trip or id throws here. The catch below logs it and no transition
                // happens.
                val trip = ongoingTrip ?: throw StorageException.NotFound("no trip is ongoing")
                val tripId = trip.id ?: throw StorageException.InvalidArgument("missing trip identifier")

                // branches on the ordinal of the event
                when (event.ordinal) {
                    // Checked only in POSSIBLE_START. The latest minSpeedSamples locations must
                    // exist and average at least the start threshold. For example, three samples
                    // of 8, 10 and 12 m/s average 10 m/s (36 km/h), which passes a 20 km/h
                    // threshold (about 5.56 m/s). In any other state the check is skipped and the
                    // method goes on to switchToTrip.
                    2 -> {
                        if (stateMachine.currentState == TripState.POSSIBLE_START) {
                            val requiredConsecutiveSpeeds = tripConfig.value.minSpeedSamples
                            val latestSpeedLimitedLocations = locationRepository.value.getLocationsLimited(requiredConsecutiveSpeeds, tripId)
                            // Fewer stored locations than required means the check waits for more
                            // updates instead of failing.
                            if (latestSpeedLimitedLocations.size < requiredConsecutiveSpeeds) {
                                return
                            }

                            val averageLatestSpeed = latestSpeedLimitedLocations.map { it.speed }.average()
                            // SENSOR mode needs the higher threshold because no device supports
                            // the decision. Other modes use slowSpeedLimit.
                            val startSpeedThreshold = when (configuration.mode) {
                                ConfigurationMode.SENSOR -> tripConfig.value.highSpeedThreshold
                                else -> tripConfig.value.slowSpeedLimit
                            }

                            if (averageLatestSpeed.isNaN() || averageLatestSpeed < startSpeedThreshold.fromKmhToMs()) {
                                // no trip start condition
                                return
                            }

                            val message = "Starting trip ${trip.remoteId} due to '$event' because average speed of last $requiredConsecutiveSpeeds locations is ${averageLatestSpeed.fromMsToKmh()} >= $startSpeedThreshold km/h"
                            Log.d(message, tag = LogTag.TRIP)
                        }
                    }

                    // This ordinal only goes back to TRIP from POSSIBLE_STOP, with no further
                    // condition.
                    4 -> {
                        if (stateMachine.currentState != TripState.POSSIBLE_STOP) {
                            return
                        }
                    }

                    // These two ordinals need a non-SENSOR mode and POSSIBLE_STOP before going
                    // back to TRIP.
                    0, 17 -> {
                        if (configuration.mode == ConfigurationMode.SENSOR || stateMachine.currentState != TripState.POSSIBLE_STOP) {
                            return
                        }
                    }

                    // This ordinal confirms in any state, but only in MULTIDRIVER mode.
                    7 -> {
                        if (configuration.mode != ConfigurationMode.MULTIDRIVER) {
                            return
                        }
                    }

                    // Returns to TRIP only when POSSIBLE_STOP was entered because the device
                    // disconnected, and never in SENSOR mode.
                    12 -> {
                        if (configuration.mode == ConfigurationMode.SENSOR ||
                            stateMachine.currentState != TripState.POSSIBLE_STOP ||
                            stateMachine.lastEvent != TripEvent.DEVICE_DISCONNECTED) {
                            return
                        }
                    }

                    // Speed-window branch. Every path in it returns, so it only changes state
                    // through its own switchToTrip calls and never reaches the final one.
                    20 -> {
                        // A possible stop and a possible start read different location sets from
                        // storage for the same trip.
                        val locations: Iterable<Location> = when (stateMachine.currentState) {
                            TripState.POSSIBLE_STOP -> locationRepository.value.getLocationsForStop(tripId)
                            else -> locationRepository.value.getLocationsForStart(tripId)
                        }

                        // Locations with a negative bearing are left out (logRawLocation also
                        // treats negative as no bearing). The rest go through dropped with a test
                        // on a gap between neighbours longer than parkingTimeoutMillis.
                        val speeds = locations
                            .filter { it.bearing >= 0 }
                            .dropped { previous, next -> next.timestamp - previous.timestamp > tripConfig.value.parkingTimeoutMillis }
                            .map { it.speed }
                        // The speeds are split into windows of batchSize. At least
                        // minPositionsCount windows must exist before any decision is made.
                        val slidingSpeedWindows = speeds.windows(tripConfig.value.batchSize, true)
                        if (slidingSpeedWindows.size < tripConfig.value.minPositionsCount) {
                            // more speed estimations are needed
                            return
                        }

                        // Returning to TRIP from POSSIBLE_STOP uses the lower slowSpeedLimit.
                        // Confirming a new start uses highSpeedThreshold.
                        val tripStartSpeedThreshold = if (isTripInProgress()) tripConfig.value.slowSpeedLimit else tripConfig.value.highSpeedThreshold
                        // the first window is not counted
                        val numSignificantWindows = slidingSpeedWindows.drop(1).count { window ->
                            val averageSpeed = window.average()
                            !averageSpeed.isNaN() && averageSpeed >= tripStartSpeedThreshold.fromKmhToMs()
                        }

                        if (numSignificantWindows >= tripConfig.value.minPositionsCount) {
                            // start condition met, switch trip state
                            if (stateMachine.currentState == TripState.POSSIBLE_START) {
                                val message = "Starting trip ${trip.remoteId} due to '$event' because average speed " +
                                        "of at least ${tripConfig.value.minPositionsCount} speed windows out of ${slidingSpeedWindows.size} " +
                                        "is >= $tripStartSpeedThreshold km/h"
                                Log.d(message, tag = LogTag.TRIP)
                                switchToTrip(event)
                                return
                            }
                            // Fast enough windows still do not leave POSSIBLE_STOP while the user
                            // is on foot, or while the device that caused the stop is still
                            // disconnected.
                            if (stateMachine.currentState == TripState.POSSIBLE_STOP && !shouldStayInPossibleStop()) {
                                val message = "Switching trip ${trip.remoteId} back to '${TripState.TRIP}' due to '$event' " +
                                        "because average speed of at least ${tripConfig.value.minPositionsCount} speed windows out of ${slidingSpeedWindows.size} " +
                                        "is >= $tripStartSpeedThreshold km/h"
                                Log.d(message, tag = LogTag.TRIP)
                                switchToTrip(event)
                                return
                            }
                            // Fast windows in any other state are ignored.
                            return
                        }

                        // Start failure. Once the number of speeds reaches the limit without a
                        // confirmed start, the possible start ends with START_FAILURE.
                        if (stateMachine.currentState == TripState.POSSIBLE_START) {
                            val maxSpeedWindowsToCheckStart =
                                    if (isTripInProgress()) tripConfig.value.startAttemptLimitWhenInTrip
                                    else tripConfig.value.headingThresholdDegrees

                            if (speeds.size >= maxSpeedWindowsToCheckStart) {
                                val speedCheckInterval = tripConfig.value.speedCheckIntervalMillis
                                // A threshold-crossing acceleration from the connected device
                                // within speedCheckIntervalMillis holds the failure back, and only
                                // a verbose log is written.
                                if (isDeviceConnected() && isLastSeenRecent(speedCheckInterval)) {
                                    val seconds = TimeUnit.MILLISECONDS.toSeconds(speedCheckInterval)
                                    val message = "Not triggering '${TripEvent.START_FAILURE} because a significant acceleration was received " +
                                            "from connected device less than $seconds seconds ago, last was on ${lastSeenTime.iso8601}"
                                    Log.v(message, tag = LogTag.TRIP)
                                } else {
                                    Log.d("Not starting trip ${trip.remoteId} due to '$event' because " +
                                            "trip start failed in the last $maxSpeedWindowsToCheckStart attempts", tag = LogTag.TRIP)
                                    checkStop(TripEvent.START_FAILURE)
                                }
                            }
                        }
                        return
                    }

                    // not expected event
                    else -> {
                        val mode = configuration.mode
                        Log.e("Unhandled event '$event' in check start with configuration '$mode'", tag = LogTag.TRIP)
                        return
                    }
                }

                // Reached by the ordinals whose branches fall through, once their guards pass.
                switchToTrip(event)
            } catch (t: Throwable) {
                Log.e("Check start due to event '$event' failed", throwable = t, tag = LogTag.TRIP)
            }
        }
    }

    /**
     * Runs without taking the lock. checkStop(BATTERY_LOW) then only acts in SENSOR mode.
     */
    fun checkBatteryLow() {
        // only while a trip is being detected or recorded
        if (batteryManager.value.mode == BatteryLevel.LOW && stateMachine.currentState.oneOf(
                TripState.POSSIBLE_START,
                TripState.TRIP,
                TripState.POSSIBLE_STOP
            )
        ) {
            checkStop(TripEvent.BATTERY_LOW)
        }
    }

    /**
     * Adds one BatteryInfo row with the current time per call while a session is open.
     * logTripSummary later reads these rows to classify charging or draining. A failed insert is
     * only logged.
     */
    fun saveBatteryInfo() {
        if (!isInTripSession()) {
            return
        }

        ongoingTrip?.let { ongoingTrip ->
            // save battery information
            val id =ongoingTrip.id
            id?.let { tripId ->
                try {
                    batteryRepository.value.insertBattery(
                        BatteryInfo(
                            batteryManager.value.chargingState,
                            batteryManager.value.batteryLevel,
                            batteryManager.value.batteryCapacity,
                            batteryManager.value.isPowerSaveMode,
                            now()
                        ), tripId
                    )
                } catch (t: Throwable) {
                    Log.w("Failed to save battery information for trip '${ongoingTrip.remoteId}'", throwable = t, tag = LogTag.TRIP)
                }
            }
        }
    }


    /**
     * Ends the session for a stop event. The whole method runs under stateLock, returns at once in
     * manual detection mode, and logs any failure instead of throwing it.
     */
    fun checkStop(tripEvent: TripEvent) = stateLock.withLock {
        if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
            return@withLock
        }

        try {
            val ongoingTrip = ongoingTrip ?: throw StorageException.SyncFailure("no trip is ongoing")
            val tripId = ongoingTrip.id ?: throw StorageException.ReadFailure("missing trip identifier")
            when (tripEvent) {
                // The stop here is not conditional on mode or state, only on automatic mode and an
                // existing trip.
                TripEvent.AIRPLANE,
                TripEvent.NO_PERMISSION,
                TripEvent.ROOT_PERMISSION,
                TripEvent.LOCATION_SERVICES_DISABLED,
                TripEvent.NETWORK_FORBIDDEN,
                TripEvent.NETWORK_DEVICE_FORBIDDEN,
                TripEvent.CONFIGURATION_MODE_CHANGED,
                TripEvent.WATCHDOG,
                TripEvent.START_FAILURE,
                TripEvent.INACTIVITY,
                TripEvent.CONSECUTIVE_JUMPS,
                TripEvent.SLOW_INTERPOLATED_SPEED,
                TripEvent.CONSECUTIVE_DISCARDED_GPS -> {
                    // Always stop on these events
                    switchToIdle(tripEvent)
                }

                // A discarded multidriver request only matters in MULTIDRIVER mode. Other modes
                // keep the session.
                TripEvent.CONNECTION_REQUEST_DISCARDED -> {
                    if (configuration.mode == ConfigurationMode.MULTIDRIVER) {
                        switchToIdle(tripEvent)
                    }
                }
                // Losing the trip's device ends the session in ASSISTED and MULTIDRIVER, but
                // SENSOR trips do not depend on a device.
                TripEvent.DEVICE_CALIBRATION,
                TripEvent.DEVICE_FOTA,
                TripEvent.DEVICE_DISCONNECTED,
                TripEvent.DEVICE_UNAVAILABLE -> {
                    // Stop when device is lost, except in SENSOR mode
                    if (configuration.mode == ConfigurationMode.SENSOR) {
                        return@withLock
                    }
                    switchToIdle(tripEvent)
                }

                // A LOW battery only ends SENSOR trips. The other modes keep recording.
                TripEvent.BATTERY_LOW -> {
                    // Only stop in SENSOR mode
                    if (configuration.mode != ConfigurationMode.SENSOR) {
                        return@withLock
                    }
                    switchToIdle(tripEvent)
                }

                TripEvent.SLOW_SPEED -> {
                    /*
                        Check the last speeds: if their average is above threshold, not stopping.
                     */

                    // The window length depends on whether the state is POSSIBLE_STOP.
                    val slidingWindowSize = if (stateMachine.state == TripState.POSSIBLE_STOP) {
                        tripConfig.value.getShortStopMillis()
                    } else {
                        tripConfig.value.getGpsSilenceMillis()
                    }
                    // A trip younger than the window cannot yet show a full idle period, so no
                    // decision is made.
                    if (!ongoingTrip.startTime.isOlderThan(slidingWindowSize)) {
                        return@withLock
                    }

                    val locations = locationRepository.value.getLocationsSince(
                        now() - slidingWindowSize,
                        tripId
                    )
                    val minimumIdleTrail = TimeUnit.MILLISECONDS.toSeconds(slidingWindowSize)
                    val speedsMs = locations.map { it.speed }
                    val lastSecondsAverageSpeedMs = speedsMs.average()
                    // An average above the low speed threshold keeps the trip. An empty list
                    // averages to NaN and goes on to the window check.
                    if (!lastSecondsAverageSpeedMs.isNaN() && lastSecondsAverageSpeedMs
                        > tripConfig.value.getLowSpeedThreshold().fromKmhToMs()
                    ) return@withLock

                    var stop = false

                    // Speed is low; check the speed windows and the acceleration from the connected device
                    val speedsByWindow = speedsMs
                        .windows(tripConfig.value.getMaxInterpolationSamples(), true)
                    // Too few windows means not enough data yet, so the trip is kept.
                    if (speedsByWindow.size < tripConfig.value.getMaxJumpDistanceCount()) {
                        return@withLock
                    }
                    // Every window after the first must average at or below the threshold, or be
                    // empty. A single faster window keeps the trip.
                    stop = speedsByWindow
                        .drop(1)  // Skip the first window
                        .all {
                            val lastWindowAverageSpeed = it.average()
                            lastWindowAverageSpeed.isNaN() || lastWindowAverageSpeed <=
                                tripConfig.value.getLowSpeedThreshold().fromKmhToMs()
                        }

                    // With a device connected, an acceleration seen within getMaxJumpDistance()
                    // milliseconds cancels the stop. Without a device the speed test alone
                    // decides.
                    if (stop && isDeviceConnected()) {
                        val delayToSkipTrigger = tripConfig.value.getMaxJumpDistance().toLong()
                        if (isLastSeenRecent(delayToSkipTrigger)) {
                            // Do not stop if there was a recent significant acceleration
                            return@withLock
                        }
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(delayToSkipTrigger)
                        Log.d("Didn't receive significant acceleration from connected device in the last $seconds seconds, last was on ${lastAccelerationTime.iso8601}", tag = LogTag.TRIP)
                    }

                    if (stop) {
                        Log.d("Stopping trip ${ongoingTrip.remoteId} due to '$tripEvent' because idle from more than $minimumIdleTrail seconds", tag = LogTag.TRIP)
                        switchToIdle(tripEvent)
                    }
                }
                // PARK only ends a session that is not yet or no longer in TRIP. From TRIP it goes
                // through checkPossibleStop instead.
                TripEvent.PARK -> {
                    // Do not stop in park in SENSOR mode
                    if (configuration.mode == ConfigurationMode.SENSOR) {
                        return@withLock
                    }

                    if (stateMachine.state != TripState.POSSIBLE_START && stateMachine.state != TripState.POSSIBLE_STOP) {
                        return@withLock
                    }

                    switchToIdle(tripEvent)
                }

                TripEvent.WALKING -> {
                    // Do not stop 'too early'
                    if (isIdleCountdownScheduled()) {
                        Log.d("Discarding '$tripEvent' event to stop trip because countdown to idle is still pending", tag = LogTag.TRIP)
                        return@withLock
                    }

                    // Without any stored location the branch throws, the catch logs it, and the
                    // trip is not stopped.
                    val lastLocation = locationRepository.value.getLastLocation(tripId)
                        ?: throw StorageException.WriteFailure("could not retrieve last location")

                    // SENSOR and device modes use different freshness limits for the last
                    // location.
                    val maxTimeIntervalBetweenEvents =
                        if (configuration.mode == ConfigurationMode.SENSOR) {
                            tripConfig.value.getSensorLocationTimeoutMillis()
                        } else {
                            tripConfig.value.getLocationTimeoutMillis()
                        }
                    val isLocationDataAvailable =
                        !lastLocation.timestamp.isOlderThan(maxTimeIntervalBetweenEvents)

                    // A stale last location ends the trip unless a Bluetooth connection exists
                    // outside SENSOR mode. A connected device keeps the trip alive without fresh
                    // GPS.
                    if (!isLocationDataAvailable &&
                        (!(configuration.mode != ConfigurationMode.SENSOR &&
                                bluetoothManager.value.hasConnections()))
                    ) {
                        TimeUnit.MILLISECONDS.toSeconds(maxTimeIntervalBetweenEvents).also {
                            Log.d("Stopping trip ${ongoingTrip.remoteId} due to '$tripEvent' because last location timestamp is older than $it seconds", tag = LogTag.TRIP)
                        }
                        switchToIdle(tripEvent)
                        return@withLock
                    }

                    // The number of locations checked depends on the mode, the Bluetooth
                    // connection and whether the last location is recent
                    val slidingWindowSize = if (configuration.mode.oneOf(ConfigurationMode.ASSISTED, ConfigurationMode.MULTIDRIVER) &&
                        bluetoothManager.value.hasConnections() &&
                        isLocationDataAvailable
                    ) {
                        tripConfig.value.getTripTimeoutMillis()
                    } else {
                        tripConfig.value.getSamplesPerWindow()
                    }

                    // Compares the time between two locations with getMinPositionsCount, and is
                    // passed to dropped as its test.
                    fun filterClosePositions(previous: Location, current: Location): Boolean {
                        val distance = (current.timestamp - previous.timestamp)
                        return distance > tripConfig.value.getMinPositionsCount()
                    }

                    val lastSlidingWindowLocations = locationRepository.value
                        .getLastLocations(slidingWindowSize.toLong(), tripId)
                        .dropped(::filterClosePositions)
                        .map { it.speed }
                        .windows(tripConfig.value.getStopDelayMillis().toInt(), true)

                    // Below getMinSamplesCount windows the trip is kept and the shortfall is
                    // logged.
                    if (lastSlidingWindowLocations.size >= tripConfig.value.getMinSamplesCount()) {
                        var stop: Boolean
                        val lowestSlidingWindow: Double

                        // First window (skipped) whose average speed is above threshold, in km/h
                        val exclusiveSlidingWindow = lastSlidingWindowLocations.drop(1).firstNotNullOfOrNull {
                            val speedMs = it.average()
                            if (!speedMs.isNaN() && speedMs > tripConfig.value.getLowSpeedThreshold().fromKmhToMs()) {
                                speedMs.fromMsToKmh()
                            } else {
                                null
                            }
                        }
                        if (exclusiveSlidingWindow == null) {
                            stop = true
                            lowestSlidingWindow = 0.0
                        } else {
                            stop = false
                            lowestSlidingWindow = exclusiveSlidingWindow
                        }

                        if (stop) {
                            Log.d("Stopping trip ${ongoingTrip.remoteId} due to '$tripEvent' because no speed window out of ${lastSlidingWindowLocations.size} has average speed > ${tripConfig.value.getLowSpeedThreshold()} km/h", tag = LogTag.TRIP)
                            switchToIdle(tripEvent)
                        } else {
                            Log.d("Not stopping trip ${ongoingTrip.remoteId} due to '$tripEvent' because at least 1 speed window out of ${lastSlidingWindowLocations.size} has average speed $lowestSlidingWindow > ${tripConfig.value.getLowSpeedThreshold()} km/h", tag = LogTag.TRIP)
                        }
                    } else {
                        Log.d("Not stopping trip ${ongoingTrip.remoteId} due to '$tripEvent' because speed windows count is ${lastSlidingWindowLocations.size} < ${tripConfig.value.getMinSamplesCount()}", tag = LogTag.TRIP)
                    }
                }

                else -> {
                    Log.e("Unhandled event '$tripEvent' in check stop with configuration '${configuration.mode}'", tag = LogTag.TRIP)
                }
            }
        } catch (throwable: Throwable) {
            Log.e("Check stop due to event '$tripEvent' failed", throwable = throwable, tag = LogTag.TRIP)
        }
    }

    /**
     * Starts a GPS burst when the state is IDLE and trip detection is automatic.
     */
    fun startIdleTimer() {
        // Only an idle, automatically detecting machine gets the 20 s burst.
        if (stateMachine.state == TripState.IDLE &&
            configuration.tripDetectionMode == TripDetectionMode.AUTOMATIC
        ) {
            startGpsBurst(DELAY_TO_RETRY_GPS_TO_DETECT_STOP)
        }
    }

    /**
     * Starts a GPS burst with a delay depending on the battery and the user's activity.
     */
    fun scheduleStopCheck() = when {
        // Checked in order: charging, then LOW battery, then walking or running, then the default.
        // For example, a charging phone while walking gets the 30 s charging burst.
        isBatteryCharging() ->
            startGpsBurst(
                DELAY_TO_RETRY_GPS_PHONE_CHARGING,
                "battery is charging"
            )

        isBatteryLow() ->
            startGpsBurst(
                DELAY_TO_RETRY_GPS_PHONE_LOW_POWER,
                "battery '${batteryManager.value.mode.toString()}' mode detected"
            )

        isWalkingOrRunning() ->
            startGpsBurst(
                DELAY_TO_RETRY_GPS_USER_RUNNING_OR_WALKING,
                "running/walking detected"
            )

        else ->
            startGpsBurst(DELAY_TO_RETRY_GPS_TO_DETECT_STOP)
    }

    /**
     * The public way to change ongoingTrip. The LiveData path and checkTripResume use it.
     */
    fun setOngoingTrip(tripEntity: Trip?) = stateLock.withLock {
        this.ongoingTrip = tripEntity
    }

    /**
     * Resumes the ongoing trip found in storage, or closes it when the last location
     * exceeds the resume timeout or the configuration mode changed.
     */
    fun checkTripResume() = stateLock.withLock {
        // Works on the last ONLINE trip in storage. Any failure, including a missing device or an
        // unexpected status, goes to the catch, which resets timers and machine and forgets the
        // trip.
        try {
            val ongoingTrip = tripRepository.value.getLastTripByType(ConnectivityState.ONLINE)
                ?: return@withLock
            val tripId = ongoingTrip.id ?: return@withLock

            // A trip recorded under another configuration mode is never resumed.
            val configurationModeChanged =
                ongoingTrip.mode != configuration.mode.toTripMode()
            val lastLocation = locationRepository.value.getLastLocation(tripId)
            // No stored location counts as an exceeded timeout. For example, with a 600 s resume
            // timeout, a last fix 700 s old closes the trip instead of resuming it.
            val resumeTimeoutExceeded = lastLocation?.let {
                it.timestamp.isOlderThan(tripConfig.value.getResumeTimeoutMillis())
            } ?: true

            if (!configurationModeChanged && !resumeTimeoutExceeded) {
                // A trip tied to a device needs that device in local storage. If it is missing,
                // the throw leads to the cleanup in the catch.
                ongoingTrip.deviceId?.let { deviceId ->
                    connectedDevice = bluetoothManager.value.findStoredDeviceById(deviceId)
                        ?: throw StorageException.WriteFailure("missing device with id $deviceId in local storage")
                }
                Log.i("Resuming trip: ${ongoingTrip.remoteId}", tag = LogTag.TRIP)
                setOngoingTrip(ongoingTrip)
                // Storage observation is restored so later updates of the row reach ongoingTrip.
                observeTripStorageOnMain(tripId)
                lastLocation?.let {
                    distractionsManager.value.stopForResumedTrip(tripId, it.timestamp)
                }
                // The machine is moved to the stored status with RESUME. On that path
                // switchToPossibleStart reuses the stored trip and does not insert a new one.
                when (ongoingTrip.status) {
                    TripStatus.POSSIBLE_START -> switchToPossibleStart(TripEvent.RESUME)
                    TripStatus.TRIP -> switchToTrip(TripEvent.RESUME)
                    TripStatus.POSSIBLE_STOP -> switchToPossibleStop(TripEvent.RESUME)
                    TripStatus.FINISHED,
                    TripStatus.INVALID -> throw StorageException.SyncFailure("Found ongoing trip with id=${ongoingTrip.remoteId} and status=${ongoingTrip.status}")
                    else -> {}
                }
                // Only acts when connectedDevice was found above, and retries the Bluetooth
                // connection to it.
                scheduleConnect(maxAttempts = tripConfig.value.getMaxCheckAttempts())
            } else {
                // Not resumable. A trip still in POSSIBLE_START is deleted, and a recording or
                // stopping trip is closed as FINISHED.
                when (ongoingTrip.status) {
                    TripStatus.POSSIBLE_START -> {
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(tripConfig.value.getResumeTimeoutMillis())
                        Log.d("Removing not started trip '${ongoingTrip.remoteId}' due to exceeding resume timeout ($seconds) seconds) or configuration mode changed", tag = LogTag.TRIP)
                        tripRepository.value.deleteTrip(tripId)
                    }
                    TripStatus.TRIP,
                    TripStatus.POSSIBLE_STOP -> {
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(tripConfig.value.getResumeTimeoutMillis())
                        Log.d("Not resuming trip '${ongoingTrip.remoteId}' due to exceeding resume timeout ($seconds seconds) or configuration mode changed", tag = LogTag.TRIP)
                        if (ongoingTrip.status == TripStatus.POSSIBLE_STOP) {
                            // Locations gathered during an unfinished possible stop are removed
                            // before closing.
                            locationRepository.value.removePossibleStopLocations(tripId)
                        }
                        lastLocation?.let {
                            distractionsManager.value.stopForResumedTrip(tripId, it.timestamp)
                        }
                        val fromState = if (ongoingTrip.status == TripStatus.TRIP) TripState.TRIP else TripState.POSSIBLE_STOP
                        val stopEvent = if (configurationModeChanged) {
                            TripEvent.CONFIGURATION_MODE_CHANGED
                        } else {
                            TripEvent.RESUME_OUT_OF_TIME
                        }
                        // The state machine itself is not moved and no listener is notified. Only
                        // the stored trip and its transition record show the stop.
                        val transition = StateTransition2(fromState, stopEvent, TripState.IDLE, now())
                        tripRepository.value.setTripStatus(tripId, TripStatus.FINISHED)
                        tripRepository.value.closeTrip(tripId)
                        transitionRepository.value.saveTransition(transition, tripId)
                    }
                    TripStatus.FINISHED,
                    TripStatus.INVALID -> throw StorageException.SyncFailure("Found ongoing trip with id=${ongoingTrip.remoteId} and status=${ongoingTrip.status}")
                    else -> {}
                }
            }
        } catch (throwable: Throwable) {
            Log.e("Check trip resume failed", throwable = throwable, tag = LogTag.TRIP)
            // Leaves the detector idle with no trip, so the next session starts clean.
            cleanUp()
            connectedDevice = null
            setOngoingTrip(null)
        }
    }

    /**
     * Launches the trip resume check on the serial executor.
     */
    fun checkTripAsync() {
        executor.launch { checkTripResume() }
    }

    /**
     * Opens a possible start. With RESUME it reuses the ongoing trip and only records the
     * transition. Any other event inserts a new trip row first. Both paths then switch to FAST
     * GPS, start the detectors and open the start window.
     */
    fun switchToPossibleStart(event: TripEvent) {
        stateLock.withLock {
            try {
                if (event == TripEvent.RESUME) {
                    val trip = ongoingTrip ?:
                        throw StorageException.ReadFailure("no trip is ongoing")
                    val tripId = requireNotNull(trip.id) {
                        throw StorageException.MissingIdentifier("missing trip identifier")
                    }

                    val transition = stateMachine.transitionTo(TripState.POSSIBLE_START, event)
                    transitionRepository.value.onStateTransition(transition, tripId)
                } else {
                    // only assisted mode looks up the connected trip detection device
                    val assisted = configuration.mode == ConfigurationMode.ASSISTED
                    val device: DeviceInfo? = if (assisted) bluetoothManager.value.tripDetectionDevice() else null
                    // An assisted start without a device still goes on, and the trip is stored
                    // with a null deviceId.
                    if (assisted && device == null) {
                        onOrphanTimeout()
                    }
                    // The transition is taken before the insert, but it is only stored once the
                    // new row has an id.
                    val transition = stateMachine.transitionTo(TripState.POSSIBLE_START, event)
                    val trip = tripRepository.value.insertTrip(
                        Trip(
                            deviceId = device?.id,
                            startTime = now(),
                            type = ConnectivityState.ONLINE,
                            mode = configuration.mode.toTripMode(),
                            status = TripStatus.POSSIBLE_START,
                        )
                    )
                    val tripId = requireNotNull(trip.id) {
                        throw StorageException.MissingIdentifier("missing trip identifier")
                    }
                    transitionRepository.value.onStateTransition(transition, tripId)
                    // ongoingTrip is only set once the insert and the transition record have
                    // succeeded.
                    ongoingTrip = trip

                    // Reads the device's firmware version, and once that finishes (success or
                    // failure), reads its battery level. Both callbacks store their value only on
                    // the matching trip.
                    if (device != null) {
                        connectBluetoothDevice(device) {
                            disconnectBluetoothDevice(device)
                        }
                    }

                    scheduleRecheck(tripId)
                }
                cancelTripTimer()
                cancelTripTimer()
                locationManager.value.applyFrequency(LocationFrequency.FAST)
                // activate algorithms
                drivingDetector.value.start()
                if (isMotionSensorEnabled()) motionSensor.value.start()
                if (isEventDetectionEnabled()) eventDetector.value.start()
                // If a window is already scheduled it is kept, so a resume does not extend the
                // original timeout.
                startPossibleStartCountdown()
                saveBatteryInfo()
                // communication
                DriveKitService.sendAction("ACTION.POSSIBLE_START")
                publishStateChange(TripState.POSSIBLE_START, event)
            } catch (e: Throwable) {
                // On failure a newly inserted trip is deleted, but a resumed trip is kept. Timers,
                // detectors, GPS frequency and the machine are then reset and the trip is
                // forgotten.
                Log.e(
                    text = "Switch to '${TripState.POSSIBLE_START}' due to event '$event' failed",
                    throwable = e,
                    tag = LogTag.TRIP,
                )
                val tripId = ongoingTrip?.id
                if (tripId != null && event != TripEvent.RESUME) {
                    runCatching { tripRepository.value.deleteTrip(tripId) }
                }
                cancelTripTimer()
                cancelTripTimer()
                cancelIdleCountdown()
                cancelStartWindowCountdown()
                locationManager.value.applyFrequency(LocationFrequency.SLOW)
                // deactivate algorithms
                drivingDetector.value.stop()
                motionSensor.value.stop()
                stateMachine.reset()
                ongoingTrip = null
            }
        }
    }

    fun startPossibleStartCountdown() {
        // The window lasts sensorStartWindowTimeout in SENSOR mode and startWindowTimeout
        // otherwise. When it ends, StartWindowTimerTask stops the trip with START_FAILURE if it is
        // still in POSSIBLE_START.
        val timeout = when (configuration.mode) {
            ConfigurationMode.SENSOR -> tripConfig.value.sensorStartWindowTimeout()
            else -> tripConfig.value.startWindowTimeout()
        }
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(timeout)
        if (isStartWindowScheduled().not()) {
            Log.d(text = "Starting countdown of $timeoutSeconds seconds to cancel '${TripState.POSSIBLE_START}' window...", tag = LogTag.TRIP)
            startWindowTask = delayedTask(
                delayInMillis = timeout,
                task = StartWindowTimerTask(timeoutSeconds, this),
            )
        } else {
            Log.v(
                text = "Not starting countdown of $timeoutSeconds seconds to cancel ${TripState.POSSIBLE_START} window because it's already running",
                tag = LogTag.TRIP,
                target = LogTarget.LOCAL,
            )
        }
    }

    fun switchToPossibleStop(event: TripEvent) {
        // Unlike the other switches, this one leaves the start window countdown running. Failures
        // are only logged.
        stateLock.withLock {
            try {
                val trip = ongoingTrip ?:
                    throw StorageException.ReadFailure("no trip is ongoing")
                val tripId = requireNotNull(trip.id) {
                    throw StorageException.MissingIdentifier("missing trip identifier")
                }
                val transition = stateMachine.transitionTo(TripState.POSSIBLE_STOP, event)
                transitionRepository.value.onStateTransition(transition, tripId)
                locationManager.value.applyFrequency(LocationFrequency.FAST)
                // activate algorithms
                drivingDetector.value.start()
                if (isMotionSensorEnabled()) motionSensor.value.start()
                if (isEventDetectionEnabled()) eventDetector.value.start()
                tripRepository.value.setTripStatus(tripId, TripStatus.POSSIBLE_STOP)
                cancelTripTimer()
                cancelIdleCountdown()
                saveBatteryInfo()
                // communication
                DriveKitService.sendAction("ACTION.POSSIBLE_STOP")
                publishStateChange(TripState.POSSIBLE_STOP, event)
            } catch (e: Throwable) {
                Log.e(
                    text = "Switch to '${TripState.POSSIBLE_STOP}' due to event '$event' failed",
                    throwable = e,
                    tag = LogTag.TRIP,
                )
            }
        }
    }

    /**
     * Returns a copy, so callers changing the result do not change the manager's configuration.
     */
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    fun switchToTrip(event: TripEvent) {
        // Records the trip, and on first entry from a possible start, publishes it as started.
        stateLock.withLock {
            try {
                val trip = ongoingTrip ?:
                    throw StorageException.ReadFailure("no trip is ongoing")
                val tripId = requireNotNull(trip.id) {
                    throw StorageException.MissingIdentifier("missing trip identifier")
                }
                // coming from a possible start outside sensor mode, a connected device is required
                val device: DeviceInfo? = if (configuration.mode != ConfigurationMode.SENSOR &&
                    stateMachine.currentState == TripState.POSSIBLE_START
                ) {
                    val deviceId = trip.deviceId
                    // The device is found in order: the trip's own device, which must still be
                    // connected, then the multidriver connected device, then the trip detection
                    // device. If none is found the method throws before any transition.
                    if (deviceId != null) {
                        bluetoothManager.value.findConnectionById(deviceId)?.device
                            ?: throw DeviceException.ConnectionException("device with id $deviceId is not connected anymore")
                    } else if (configuration.mode == ConfigurationMode.MULTIDRIVER) {
                        multiDriverManager.value.connectedDevice
                            ?: throw DeviceException.ConnectionException("no MDMT enabled device is connected")
                    } else {
                        bluetoothManager.value.tripDetectionDevice()
                            ?: throw DeviceException.ConnectionException("no trip detection enabled device is connected")
                    }
                } else {
                    null
                }
                val transition = stateMachine.transitionTo(TripState.TRIP, event)
                transitionRepository.value.onStateTransition(transition, tripId)
                locationManager.value.applyFrequency(LocationFrequency.FAST)
                // activate algorithms
                drivingDetector.value.start()
                if (isMotionSensorEnabled()) motionSensor.value.start()
                if (isEventDetectionEnabled()) eventDetector.value.start()
                // The device id becomes the trip label. The firmware and battery level are only
                // read when the trip has none yet.
                if (device != null) {
                    tripRepository.value.setTripLabel(tripId, device.id)
                    if (trip.deviceFw == null) {
                        connectBluetoothDevice(device)
                    }
                    if (trip.deviceBatteryLevel == null) {
                        disconnectBluetoothDevice(device)
                    }
                }
                locationRepository.value.updateTracking(tripId, true)
                // An automatic entry that does not come from POSSIBLE_STOP gets a remote id built
                // from its first location time, which also becomes its sync time. Manual and
                // resumed trips keep their ids.
                if (!event.oneOf(TripEvent.MANUAL, TripEvent.RESUME) && transition.source != TripState.POSSIBLE_STOP) {
                    val firstLocationTime = tripRepository.value.findFirstLocationTime(tripId)
                    if (firstLocationTime != null) {
                        val ngpMode = trip.type.toEventType()
                        val remoteId = buildKey(firstLocationTime, NgpTripType.TRIP, ngpMode)
                        tripRepository.value.setTripSyncTime(tripId, firstLocationTime)
                        tripRepository.value.updateRemoteId(tripId, remoteId)
                    }
                }
                tripRepository.value.setTripStatus(tripId, TripStatus.TRIP)
                cancelTripTimer()
                cancelTripTimer()
                cancelIdleCountdown()
                saveBatteryInfo()
                // communication
                DriveKitService.sendAction("ACTION.TRIP")
                publishStateChange(TripState.TRIP, event)

                // Only the first entry from POSSIBLE_START reports the trip as started. The
                // freshest stored row is preferred, and the in-memory trip is used if the read
                // fails.
                if (transition.source == TripState.POSSIBLE_START) {
                    val updatedTrip = runCatching { tripRepository.value.getTripById(tripId) }.getOrNull()
                    if (updatedTrip != null) {
                        publishTripUpdate(updatedTrip)
                    } else {
                        publishTripUpdate(trip)
                    }
                }
            } catch (e: Throwable) {
                Log.e(
                    text = "Switch to '${TripState.TRIP}' due to event '$event' failed",
                    throwable = e,
                    tag = LogTag.TRIP,
                )
            }
        }
    }

    fun switchToIdle(event: TripEvent) {
        // Closes the session. It records the transition, finishes or invalidates the stored trip,
        // stops the detectors, lowers the GPS frequency, publishes and clears the trip.
        stateLock.withLock {
            try {
                val trip = ongoingTrip ?:
                    throw StorageException.ReadFailure("no trip is ongoing")
                val tripId = requireNotNull(trip.id) {
                    throw StorageException.MissingIdentifier("missing trip identifier")
                }
                val transition = stateMachine.transitionTo(TripState.IDLE, event)
                transitionRepository.value.onStateTransition(transition, tripId)

                // An invalid result keeps the current location segment open and gives the trip
                // status INVALID instead of FINISHED.
                val invalid = transition.isIdleAwaitingNetwork()

                if (invalid.not()) {
                    locationRepository.value.closeCurrentSegment(tripId)
                }
                // A manual stop passes the current time to setTripParent. Otherwise the end time
                // comes from the last stored point.
                when (event) {
                    TripEvent.MANUAL -> tripRepository.value.setTripParent(tripId, now())
                    else -> tripRepository.value.updateEndTimeWithLastPointDate(tripId)
                }
                distractionsManager.value.stopMonitoring()
                // deactivate algorithms
                drivingDetector.value.stop()
                motionSensor.value.stop()
                val status = if (invalid) TripStatus.INVALID else TripStatus.FINISHED
                tripRepository.value.setTripStatus(tripId, status)
                // Read back after the status change, so the summary and listeners see the stored
                // end time and status.
                val updatedTrip = tripRepository.value.getTripById(tripId) ?: trip
                updatedTrip.distance?.let { distance ->
                    motionRepository.value.insertDistance(tripId, distance)
                }

                // The running countdown is cleared first, so startGpsCountdown below is not
                // skipped as already running.
                cancelTripTimer()
                when (transition.source) {
                    // An aborted possible start keeps FAST GPS for 10 s (10000 ms) before SLOW.
                    // Ending from TRIP or POSSIBLE_STOP goes SLOW at once.
                    TripState.POSSIBLE_START -> startGpsCountdown(10000L)
                    else -> {
                        locationManager.value.applyFrequency(LocationFrequency.SLOW)
                        cancelTripTimer()
                    }
                }
                cancelIdleCountdown()
                saveBatteryInfo()
                // communication
                publishStateChange(TripState.IDLE, event)

                // An aborted possible start is reported as not started; finished trips get a
                // summary and are reported stopped.
                when (transition.source) {
                    TripState.POSSIBLE_START -> {
                        publishTripNotStarted(updatedTrip)
                    }
                    else -> {
                        logTripSummary(updatedTrip)
                        publishTripStopped(updatedTrip)
                    }
                }
                cancelStartWindowCountdown()
                attemptCount = 0
                ongoingTrip = null
            } catch (e: Throwable) {
                Log.e(
                    text = "Switch to '${TripState.IDLE}' due to event '$event' failed",
                    throwable = e,
                    tag = LogTag.TRIP,
                )
                if (stateMachine.currentState == TripState.IDLE) {
                    cancelStartWindowCountdown()
                    attemptCount = 0
                    ongoingTrip = null
                }
            }
        }
    }

    /**
     * Same work as checkTripAsync: the resume check runs on the serial executor.
     */
    fun launchOnExecutor() {
        executor.launch { checkTripResume() }
    }

    override fun onBleManagerAccelerationReceived(
        connection: BleConnection,
        acceleration: AccelerationSample
    ) {
        // Only calibrated tags count toward start or resume detection.
        if (!connection.device.isTagReady()) return

        // Only the x and y axes form the magnitude. For example, x=300 and y=400 give 500, so with
        // a reference of 0 and a threshold of 300 the difference 500 counts.
        val squaredFrontAcceleration = acceleration.x.pow(2)
        val squaredSideAcceleration = acceleration.y.pow(2)

        val squaredAcceleration = squaredSideAcceleration + squaredFrontAcceleration

        val resultantForce = sqrt(squaredAcceleration)
        val forceDifference = abs(resultantForce - referenceForce)
        if (forceDifference >= tripConfig.value.accelerationThreshold) {
            lastAccelerationTime = now()
            lastSeenTime = lastAccelerationTime
            // Replaced only when the threshold is crossed, so this holds the reference magnitude
            // for the next comparison.
            referenceForce = resultantForce

            // From IDLE a threshold-crossing acceleration can open a possible start (ASSISTED
            // only). In POSSIBLE_STOP only the trip's own device can bring it back to TRIP. In
            // other states only the timestamps change.
            if (stateMachine.currentState == TripState.IDLE) {
                Log.v(text = "Delta module ${connection.device}: $forceDifference mG", tag = LogTag.TRIP)
                checkPossibleStart(TripEvent.ACCELERATION)
            } else {
                if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                    val moduleId = connection.device.id
                    if (moduleId == ongoingTrip?.deviceId) {
                        Log.v(text = "Delta module ${connection.device}: $forceDifference mG", tag = LogTag.TRIP)
                        checkPossibleStart2(TripEvent.ACCELERATION)
                    }
                }
            }
        }
    }

    override fun onBleManagerBatteryLowDetected(connection: BleConnection, batteryLevel: Int) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerCalibrationBegin(connection: BleConnection, device: DeviceInfo) {
        // Calibration only matters during a session and on the trip's own device. The stop itself
        // does not happen in SENSOR mode.
        if (!stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) return
        if (connection.device.id == ongoingTrip?.deviceId) {
            checkStop(TripEvent.DEVICE_CALIBRATION)
        }
    }

    override fun onBleManagerCalibrationEnd(
        connection: BleConnection,
        device: DeviceInfo,
        error: Throwable?
    ) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerCalibrationReset(connection: BleConnection, device: DeviceInfo) {
        // A calibration reset is handled the same as a calibration start.
        if (!stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) return
        if (connection.device.id == ongoingTrip?.deviceId) {
            checkStop(TripEvent.DEVICE_CALIBRATION)
        }
    }

    override fun onBleManagerConnected(connection: BleConnection) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerCrashDetected(connection: BleConnection, type: CrashType) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerCrashDownloadBegin(connection: BleConnection, type: CrashType) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerCrashDownloadEnd(connection: BleConnection, crash: CrashEvent) {
        // Read ongoingTrip once, so the save and the publish below both refer to the same trip.
        val trip = ongoingTrip
        val tripId = trip?.id

        // Crashes inside the trip's time range are stored and published with the trip. Others are
        // published without one.
        if (trip != null && tripId != null && isCrashInTrip(trip, crash)) {
            try {
                crashRepository.value.saveCrash(crash, connection.device.id, tripId)
            } catch (ex: Throwable) {
                Log.w("Failed to save event $crash", throwable = ex, tag = LogTag.BLUETOOTH)
            }
            publishEventDetected(crash, connection.device, trip)
        } else {
            publishEventDetected(crash, connection.device)
        }
    }

    override fun onBleManagerDeviceUpdateStateChanged(connection: BleConnection, state: UpdateState) {
        // Only the start of an update counts. Later update states are ignored.
        if (state !is UpdateState.StartingState) return
        if (!stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) return
        if (connection.device.id == ongoingTrip?.deviceId) {
            checkStop(TripEvent.DEVICE_FOTA)
        }
    }

    override fun onBleManagerDisconnected(connection: BleConnection) {
        // Uncalibrated devices and devices other than the trip's are ignored.
        if (!connection.device.calibrated) return
        if (connection.device.id != ongoingTrip?.deviceId) return

        // A disconnection ends a session that is not yet or no longer in TRIP. From TRIP it only
        // moves to POSSIBLE_STOP.
        when (stateMachine.state) {
            TripState.POSSIBLE_START, TripState.POSSIBLE_STOP -> checkStop(TripEvent.DEVICE_DISCONNECTED)
            TripState.TRIP -> checkPossibleStop(TripEvent.DEVICE_DISCONNECTED)
            else -> Unit
        }
    }

    override fun onBleManagerEventReceived(connection: BleConnection, event: DetectedEvent) {
        if (!connection.device.calibrated) return

        // Only these event types can open a trip, and only when they are newer than
        // resumeWindowMillis and the connection is not busy.
        val speedEvent = event.type.oneOf(
            EventType.ACCELERATION, EventType.BRAKING, EventType.CORNERING, EventType.DRIVE
        )
        val veryRecentEvent = !event.timestamp.isOlderThan(tripConfig.value.resumeWindowMillis)
        val canStartByDev = speedEvent && veryRecentEvent && !connection.isBusy

        // The trip is read before any start attempt, so the event is stored only against a trip
        // that already existed when it arrived.
        val trip = ongoingTrip
        val tripId = trip?.id
        var startedByDevice = false

        if (stateMachine.state == TripState.IDLE && canStartByDev) {
            // DRIVE events are passed as DRIVE and the other start events as DEVICE_EVENT.
            // startedByDevice records whether a possible start followed.
            checkPossibleStart(if (event.type == EventType.DRIVE) TripEvent.DRIVE else TripEvent.DEVICE_EVENT)
            startedByDevice = stateMachine.state == TripState.POSSIBLE_START
        } else if (stateMachine.state == TripState.POSSIBLE_STOP &&
            trip != null &&
            event.type == EventType.DRIVE &&
            connection.device.id == trip.deviceId &&
            event.timestamp >= trip.startTime
        ) {
            checkPossibleStart2(TripEvent.DRIVE)
        }

        val isStrongDeviceEvent = canStartByDev && startedByDevice
        // Stored when its level passes the threshold minus the margin. For example, with a
        // threshold of 300 and a margin of 50, a level of 260 is stored.
        if (trip != null && tripId != null && (isStrongDeviceEvent || isFeatureStrongEnough(trip, event))) {
            try {
                eventRepository.value.addEvent(event, connection.device.id, tripId)
            } catch (ex: Throwable) {
                Log.w("Failed to save event ${event.type}", throwable = ex, tag = LogTag.BLUETOOTH)
            }
            publishEventDetected(event, connection.device, trip)
        } else {
            publishEventDetected(event, connection.device)
        }

        // Park events only count from the trip's device and not before the trip started.
        if (event.type == EventType.PARK) {
            if (trip == null || connection.device.id != trip.deviceId || event.timestamp < trip.startTime) return

            when (stateMachine.state) {
                TripState.POSSIBLE_START, TripState.POSSIBLE_STOP -> checkStop(TripEvent.PARK)
                TripState.TRIP -> checkPossibleStop(TripEvent.PARK)
                else -> Unit
            }
        }
    }

    override fun onBleManagerFirmwareUpdateAvailableDetected(connection: BleConnection, version: Version) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerForgotForbiddenDevice(device: DeviceInfo) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerPairingBegin(connection: BleConnection, device: DeviceInfo) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerPairingEnd(
        connection: BleConnection,
        device: DeviceInfo,
        error: Throwable?
    ) {
        // A pairing on the trip's calibrated device during POSSIBLE_STOP counts as a reconnection,
        // whether or not the pairing reported an error.
        if (!connection.device.calibrated) return
        if (stateMachine.state == TripState.POSSIBLE_STOP && connection.device.id == ongoingTrip?.deviceId) {
            checkPossibleStart2(TripEvent.DEVICE_CONNECTED)
        }
    }

    override fun onBleManagerProximityInfoUpdated(info: List<ProximityInfo>) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerStateChanged(state: BleManagerState) {
        // When Bluetooth becomes RUNNING, a resumed trip's device is retried. Otherwise assisted
        // mode reconnects the stored devices.
        if (state != BleManagerState.RUNNING) return
        connectedDevice?.also { scheduleConnect(maxAttempts = tripConfig.value.getMaxCheckAttempts()) }
            ?: run {
                if (configuration.mode == ConfigurationMode.ASSISTED) {
                    bluetoothManager.value.connectStoredDevices()
                }
            }
    }

    override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
        // Each flag is true only on a change of that feature, so an update that leaves a feature
        // as it was does not start or stop it again.
        val bluetoothEnabled = isBluetoothEnabled(newConfiguration) && !isBluetoothEnabled(oldConfiguration)
        val bluetoothDisabled = isBluetoothEnabled(oldConfiguration) && !isBluetoothEnabled(newConfiguration)
        val eventDetectionEnabled = isEventDetectionEnabled(newConfiguration) && !isEventDetectionEnabled(oldConfiguration)
        val eventDetectionDisabled = isEventDetectionEnabled(oldConfiguration) && !isEventDetectionEnabled(newConfiguration)
        val geofencingEnabled = isGeofencingEnabled(newConfiguration) && !isGeofencingEnabled(oldConfiguration)
        val geofencingDisabled = isGeofencingEnabled(oldConfiguration) && !isGeofencingEnabled(newConfiguration)
        val motionSensorEnabled = isMotionSensorEnabled(newConfiguration) && !isMotionSensorEnabled(oldConfiguration)
        val motionSensorDisabled = isMotionSensorEnabled(oldConfiguration) && !isMotionSensorEnabled(newConfiguration)
        val motionActivityEnabled = isMotionActivityEnabled(newConfiguration) && !isMotionActivityEnabled(oldConfiguration)
        val motionActivityDisabled = isMotionActivityEnabled(oldConfiguration) && !isMotionActivityEnabled(newConfiguration)
        val multiDriverEnabled = isMultiDriverEnabled(newConfiguration) && !isMultiDriverEnabled(oldConfiguration)
        val multiDriverDisabled = isMultiDriverEnabled(oldConfiguration) && !isMultiDriverEnabled(newConfiguration)
        val offlineDetectionEnabled = isOfflineDetectionEnabled(newConfiguration) && !isOfflineDetectionEnabled(oldConfiguration)
        val offlineDetectionDisabled = isOfflineDetectionEnabled(oldConfiguration) && !isOfflineDetectionEnabled(newConfiguration)

        // Turning geofencing on also starts a GPS burst, so a stop check runs at once.
        if (geofencingEnabled) {
            geofencingManager.value.subscribe(this, executor)
            geofencingManager.value.start()
            scheduleStopCheck()
        } else if (geofencingDisabled) {
            geofencingManager.value.unsubscribe(this)
            geofencingManager.value.stop()
        }

        if (eventDetectionEnabled) {
            eventDetector.value.start()
        } else if (eventDetectionDisabled) {
            eventDetector.value.stop()

            // Stored locations are marked as processed once event detection is turned off.
            try {
                // Once event detection is off, stored locations are marked processed. A failure is
                // only logged.
                locationRepository.value.markProcessed(true)
            } catch (ex: Throwable) {
                Log.e("Failed to mark processed locations due to configuration change", throwable = ex, tag = LogTag.TRIP)
            }
        }

        if (motionActivityEnabled) {
            activityRecognizer.value.subscribe(this, executor)
            activityRecognizer.value.start()
        } else if (motionActivityDisabled) {
            activityRecognizer.value.unsubscribe(this)
            activityRecognizer.value.stop()
        }

        if (motionSensorEnabled) {
            motionSensor.value.subscribe(this, executor)
            // The motion sensor is subscribed right away but only started during a session. The
            // switch methods start it on later sessions.
            if (isInTripSession()) {
                motionSensor.value.start()
            }
        } else if (motionSensorDisabled) {
            motionSensor.value.unsubscribe(this)
            motionSensor.value.stop()
        }

        if (offlineDetectionEnabled) {
            offlineDetector.value.start()
        } else if (offlineDetectionDisabled) {
            offlineDetector.value.stop()
        }

        if (bluetoothEnabled) {
            bluetoothManager.value.subscribe(this, executor)
        } else if (bluetoothDisabled) {
            bluetoothManager.value.unsubscribe(this)
        }

        if (multiDriverEnabled) {
            multiDriverManager.value.subscribe(this, executor)
            multiDriverManager.value.start()
        } else if (multiDriverDisabled) {
            multiDriverManager.value.unsubscribe(this)
            multiDriverManager.value.stop()
        }

        // A mode change ends an open session with CONFIGURATION_MODE_CHANGED, which checkStop
        // always acts on in automatic mode.
        if (oldConfiguration.mode != newConfiguration.mode) {
            if (stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) {
                checkStop(TripEvent.CONFIGURATION_MODE_CHANGED)
            }
        }
    }

    override fun onGeofencingMonitoredRegionsChanged(regions: List<GeofenceRegion>) {
        // Intentionally left unhandled.
    }

    override fun onGeofencingRegionExit(region: GeofenceRegion) {
        // Leaving a region while idle runs a GPS burst whose length depends on battery and
        // activity.
        if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) return

        if (stateMachine.state == TripState.IDLE) {
            scheduleStopCheck()
        }
    }

    override fun onLocationManagerFrequencyChanged(frequency: LocationFrequency) {
        // Intentionally left unhandled.
    }

    override fun onLocationManagerFailedToAcquireGps(location: Location) {
        // Intentionally left unhandled.
    }

    override fun onLocationManagerLocationUpdated(location: Location) {
        // Logged before any handling, so the raw log also has fixes that fail later.
        logRawLocation(ongoingTrip, stateMachine.state, location)

        try {
            // While idle, a fix can open a possible start. Its speed is compared with
            // accelerationThreshold in SENSOR mode and with lowSpeedThreshold otherwise, in km/h.
            if (stateMachine.state == TripState.IDLE) {
                val minSpeedKmh =
                    if (configuration.mode == ConfigurationMode.SENSOR) tripConfig.value.accelerationThreshold
                    else tripConfig.value.lowSpeedThreshold

                val startTriggeredByInstantSpeed = location.speed.fromMsToKmh() >= minSpeedKmh
                // Without enough instant speed, the two most recent discarded locations are used.
                // Both must be newer than gpsAccuracyThreshold milliseconds and at least
                // pollIntervalMillis apart.
                val startTriggeredByInterpolatedSpeed = if (!startTriggeredByInstantSpeed) {
                    val filteredLocations = locationManager.value.lastDiscardedLocations
                    if (filteredLocations.size > 1) {
                        val first = filteredLocations[0]
                        val second = filteredLocations[1]
                        if (!first.timestamp.isOlderThan(tripConfig.value.gpsAccuracyThreshold.toLong()) &&
                            !second.timestamp.isOlderThan(tripConfig.value.gpsAccuracyThreshold.toLong()) &&
                            (second.timestamp - first.timestamp) >= tripConfig.value.pollIntervalMillis
                        ) {
                            // Both SPEED and SPEED WITH MAX INTERPOLATION are converted to km/h
                            val speedKmh = first.speedTo(second).fromMsToKmh()
                            val maxSpeedKmh = first.speedWithMaxDistanceTo(second).fromMsToKmh()

                            // Both SPEED and SPEED WITH MAX INTERPOLATION must be between
                            // the start threshold and the configured upper bound
                            val isBetweenThreshold = (minSpeedKmh..tripConfig.value.maxJumpDistance)
                                .let { speedKmh in it && maxSpeedKmh in it }

                            // Smoothing ratio
                            val smoothingRatio = speedKmh / maxSpeedKmh

                            // Is big interpolation happening
                            val isBigInterpolation =
                                isBetweenThreshold && smoothingRatio > tripConfig.value.smoothingFactor

                            if (isBigInterpolation) {
                                Log.v(
                                    "Interpolated speed between (${first.latitude}, ${first.longitude}) and (${second.latitude}, ${second.longitude}) is $speedKmh km/h with maximum interpolated speed of $maxSpeedKmh km/h and interpolation ratio of $smoothingRatio",
                                    tag = LogTag.TRIP
                                )
                            }

                            isBigInterpolation
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }


                // The instant speed event wins when both tests could apply.
                val tripStartedEvent: TripEvent? = if (startTriggeredByInstantSpeed) {
                    TripEvent.HIGH_INSTANT_SPEED
                } else if (startTriggeredByInterpolatedSpeed) {
                    TripEvent.HIGH_INTERPOLATED_SPEED
                } else {
                    null
                }

                if (tripStartedEvent != null) {
                    checkPossibleStart(tripStartedEvent)
                }
            } else {
                // Outside IDLE a trip with an id is required. A missing one throws and is logged
                // by the catch.
                val trip = ongoingTrip ?: throw StorageException.SyncFailure(
                    "no trip is ongoing"
                )
                val tripId = trip.id ?: throw StorageException.ReadFailure(
                    "missing trip identifier"
                )

                val lastLocation = locationRepository.value.getLastLocation(tripId)

                if (lastLocation != null) {
                    // A gap longer than restartIntervalMillis since the last stored fix ends the
                    // session with INACTIVITY. The new fix is not stored.
                    val stopTimeout = location.timestamp - lastLocation.timestamp
                    if (stopTimeout > tripConfig.value.restartIntervalMillis) {
                        val restartIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(
                            tripConfig.value.restartIntervalMillis
                        )
                        if (stateMachine.state == TripState.POSSIBLE_START) {
                            Log.d(
                                "Not starting trip ${trip.remoteId} because last location is older than " +
                                        "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                tag = LogTag.TRIP
                            )
                        } else {
                            Log.d(
                                "Stopping trip ${trip.remoteId} because last location is older than " +
                                        "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                tag = LogTag.TRIP
                            )
                        }
                        checkStop(TripEvent.INACTIVITY)
                        return
                    }

                    if (stopTimeout > tripConfig.value.slowSpeedIntervalMillis) {
                        // The average speed over the gap uses whole seconds. For example, 50 m
                        // over 60 s is about 0.83 m/s (3 km/h), which is below a
                        // slowSpeedThresholdKmh of 5 and ends the session.
                        val distance = location.distanceTo(lastLocation)
                        val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(stopTimeout)
                        val interpolatedSpeed = distance / elapsedSeconds
                        if (interpolatedSpeed < tripConfig.value.slowSpeedThresholdKmh.fromKmhToMs()) {
                            val slowSpeedIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(
                                tripConfig.value.slowSpeedIntervalMillis
                            )
                            if (stateMachine.state == TripState.POSSIBLE_START) {
                                Log.d(
                                    "Not starting trip ${trip.remoteId} because last location is older than " +
                                            "$slowSpeedIntervalSeconds seconds and only $distance meters have been traveled in " +
                                            "$elapsedSeconds seconds at ${interpolatedSpeed.fromMsToKmh()} km/h",
                                    tag = LogTag.TRIP
                                )
                            } else {
                                Log.d(
                                    "Stopping trip ${trip.remoteId} because last location is older than " +
                                            "$slowSpeedIntervalSeconds seconds and only $distance meters have been traveled in " +
                                            "$elapsedSeconds seconds at ${interpolatedSpeed.fromMsToKmh()} km/h",
                                    tag = LogTag.TRIP
                                )
                            }
                            checkStop(TripEvent.SLOW_INTERPOLATED_SPEED)
                            return
                        }
                    }

                    // Each jump raises the counter and a normal fix resets it, so only unbroken
                    // runs of jumps count.
                    val locationsAreJumping = isSpeedAboveThreshold(lastLocation, location)
                    if (!locationsAreJumping) {
                        attemptCount = 0
                    } else {
                        Log.v(
                            "Detected jump from (${lastLocation.latitude}, ${lastLocation.longitude}) to (${location.latitude}, ${location.longitude})",
                            tag = LogTag.TRIP
                        )
                        ++attemptCount
                        // For example, with positionBufferSize 5 the fifth jump in a row ends the
                        // session with CONSECUTIVE_JUMPS.
                        if (attemptCount >= tripConfig.value.positionBufferSize) {
                            if (stateMachine.state == TripState.POSSIBLE_START) {
                                Log.d(
                                    "Not starting trip ${trip.remoteId} because more than $attemptCount consecutive jumps have been detected",
                                    tag = LogTag.TRIP
                                )
                            } else {
                                Log.d(
                                    "Stopping trip ${trip.remoteId} because more than $attemptCount consecutive jumps have been detected",
                                    tag = LogTag.TRIP
                                )
                            }
                            checkStop(TripEvent.CONSECUTIVE_JUMPS)
                            return

                        } else if (stateMachine.state == TripState.POSSIBLE_START) {
                            // In POSSIBLE_START, only every retryCount-th jump goes on. For
                            // example, with retryCount 3, jumps 3 and 6 clear the stored locations
                            // and store the new fix as the origin, and the others are dropped.
                            if ((attemptCount % tripConfig.value.retryCount) != 0) {
                                return
                            }

                            // While the start is not confirmed, the trip origin is moved
                            // to the current location every retryCount consecutive jumps.
                            Log.d(
                                "Shifting trip ${trip.remoteId} origin to (${location.latitude}, ${location.longitude})",
                                tag = LogTag.TRIP
                            )
                            try {
                                locationRepository.value.removeLocations(tripId)
                            } catch (t: Throwable) {
                                Log.e(
                                    "Failed to remove previous locations from trip ${trip.remoteId}",
                                    throwable = t,
                                    tag = LogTag.TRIP
                                )
                            }
                        }

                        // Outside POSSIBLE_START a jumping fix is never stored.
                        if (stateMachine.state != TripState.POSSIBLE_START) {
                            return
                        }
                    }
                }

                // Locations stored while in the TRIP state are valid for the trip.
                val lowQuality = stateMachine.state == TripState.TRIP
                // While the event detector or the motion sensor is idle nothing will process a
                // location, so it is stored as processed.
                val locationAreDiscontinuous =
                    eventDetector.value.state == EventDetectorState.IDLE || motionSensor.value.state == MotionState.IDLE

                // Storing before the checks below matters, because they read the stored locations.
                locationRepository.value.addLocation(
                    location,
                    tripId,
                    locationAreDiscontinuous,
                    lowQuality
                )

                // POSSIBLE_START tries to confirm and TRIP tries to stop. POSSIBLE_STOP first
                // tries to stop, and only if it is still in POSSIBLE_STOP after that, tries to go
                // back to TRIP.
                if (stateMachine.state == TripState.POSSIBLE_START) {
                    checkPossibleStart2(TripEvent.HIGH_SPEED)
                } else if (stateMachine.state == TripState.TRIP) {
                    checkStop(TripEvent.SLOW_SPEED)
                } else if (stateMachine.state == TripState.POSSIBLE_STOP) {
                    checkStop(TripEvent.SLOW_SPEED)
                    if (stateMachine.state == TripState.POSSIBLE_STOP) {
                        checkPossibleStart2(TripEvent.HIGH_SPEED)
                    }

                }
            }
        } catch (throwable: Throwable) {
            Log.e("Did update location failed", throwable = throwable, tag = LogTag.TRIP)
        } finally {
            // Runs in finally, so listeners get the fix even after an early return or a failure.
            publishLocation(location, ongoingTrip)
        }
    }

    override fun onLocationManagerLocationDiscarded(
        location: Location,
        reason: LocationDiscardReason,
        consecutive: Int
    ) {
        val trip = ongoingTrip ?: return

        try {
            val tripId = trip.id
            if (tripId != null) {
                // TOO_OLD discards are left out of the inactivity check. Any other discard more
                // than restartIntervalMillis after the last stored fix ends the session.
                if (reason != LocationDiscardReason.TOO_OLD && stateMachine.state
                        .oneOf(
                            TripState.POSSIBLE_START,
                            TripState.TRIP,
                            TripState.POSSIBLE_STOP
                        )
                ) {
                    val lastLocation = locationRepository.value.getLastLocation(tripId)
                    if (lastLocation != null) {
                        val stopTimeout = location.timestamp - lastLocation.timestamp
                        if (stopTimeout > tripConfig.value.restartIntervalMillis) {
                            val restartIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(
                                tripConfig.value.restartIntervalMillis
                            )
                            if (stateMachine.state == TripState.POSSIBLE_START) {
                                Log.d(
                                    "Not starting trip ${trip.remoteId} because last location is older than " +
                                            "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                    tag = LogTag.TRIP
                                )
                            } else {
                                Log.d(
                                    "Stopping trip ${trip.remoteId} because last location is older than " +
                                            "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                    tag = LogTag.TRIP
                                )
                            }
                            checkStop(TripEvent.INACTIVITY)

                            return // No need to do any more checks.
                        }
                    }
                }

                // A run of TOO_HIGH discards of at least minStopSamples ends the session with
                // AIRPLANE.
                if (reason == LocationDiscardReason.TOO_HIGH && consecutive >= tripConfig.value.minStopSamples
                    && stateMachine.state.oneOf(
                        TripState.POSSIBLE_START,
                        TripState.TRIP,
                        TripState.POSSIBLE_STOP
                    )
                ) {
                    if (stateMachine.state == TripState.POSSIBLE_START) {
                        Log.d(
                            "Not starting trip ${trip.remoteId} because too many high locations (" +
                                    "$consecutive) have been detected",
                            tag = LogTag.TRIP
                        )
                    } else {
                        Log.d(
                            "Stopping trip ${trip.remoteId} because too many high locations (" +
                                    "$consecutive) have been detected",
                            tag = LogTag.TRIP
                        )
                    }

                    checkStop(TripEvent.AIRPLANE)

                    return // No need to do any more checks.
                }

                // A possible start also ends when the location manager's count of consecutive
                // discards reaches the limit.
                if (stateMachine.state == TripState.POSSIBLE_START) {
                    val maxDiscardedCount =
                        if (isTripInProgress()) tripConfig.value.stopSampleCount else tripConfig.value.turnAngleThreshold

                    val discardedCount = locationManager.value.numberOfConsecutiveDiscardedLocations()
                    if (discardedCount >= maxDiscardedCount) {
                        Log.d(
                            "Not starting trip ${trip.remoteId} because $discardedCount consecutive locations have been discarded",
                            tag = LogTag.TRIP
                        )
                        checkStop(TripEvent.CONSECUTIVE_DISCARDED_GPS)

                        return // No need to do any more checks.
                    }
                }

                if (reason == LocationDiscardReason.NO_SPEED_NO_BEARING) {
                    if (stateMachine.state.oneOf(TripState.TRIP, TripState.POSSIBLE_STOP)) {
                        // POSSIBLE_STOP and TRIP have separate limits for consecutive discards
                        // without speed and bearing.
                        val maxDiscardedCount =
                            if (stateMachine.state == TripState.POSSIBLE_STOP) tripConfig.value.maxNoSpeedNoBearingInPossibleStop else tripConfig.value.maxNoSpeedNoBearingInTrip

                        if (consecutive >= maxDiscardedCount) {
                            Log.d(
                                "Stopping trip ${trip.remoteId} because too many locations ($consecutive) without speed and bearing have been detected",
                                tag = LogTag.TRIP
                            )
                            checkStop(TripEvent.CONSECUTIVE_DISCARDED_GPS)
                            return
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            Log.e("Did discard location failed", throwable = throwable, tag = LogTag.TRIP)
        }
    }

    override fun onMultidriverConnectionRequest(request: ConnectionRequest) {
    }

    override fun onNetworkServiceForbidden(tripId: Long, cause: Throwable) {
        val trip = ongoingTrip
        // Only a forbidden answer for the ongoing trip's own id ends the session.
        if (trip == null || trip.id == null || tripId != trip.id) {
            return
        }

        checkStop(TripEvent.NETWORK_FORBIDDEN)
    }

    override fun onNetworkServiceReceivedDeviceForbidden(
        tripId: Long,
        deviceId: String?,
        cause: Throwable
    ) {
        val trip = ongoingTrip
        if (trip == null || trip.id == null || tripId != trip.id) {
            return
        }

        val ongoingTrip = ongoingTrip
        // The device must also match the trip's device. A null deviceId matches a trip with no
        // device.
        if (deviceId != ongoingTrip?.deviceId) {
            return
        }

        checkStop(TripEvent.NETWORK_DEVICE_FORBIDDEN)
    }

    override fun onNetworkRemoteTripIdUpdated(trip: Trip) = Unit

    override fun onNetworkServiceUserDevicesSynchronized(devices: List<DeviceInfo>) = Unit

    override fun onNetworkServiceUserDevicesActivated(devices: List<DeviceInfo>, tripId: Long) =
        Unit

    override fun onNetworkServiceUserDevicesDeactivated(devices: List<DeviceInfo>) = Unit

    override fun onNetworkServiceRegistrationCorrupted(cause: Throwable) = Unit

    override fun onNetworkServiceUnauthorized(cause: Throwable) = Unit

    override fun onNetworkServiceAccountExpired(cause: Throwable) = Unit

    override fun onNetworkServiceStateChanged(state: NetworkState) = Unit

    override fun onOrphanTripEnded(tripId: Long, type: ConnectivityState) {
        // Only ONLINE orphans whose id equals the ongoing trip's remoteId end the session, with
        // WATCHDOG.
        if (type != ConnectivityState.ONLINE) {
            return
        }
        if (!isInTripSession()) {
            return
        }
        val trip = ongoingTrip
        if (trip != null) {
            val remoteId = trip.remoteId
            if (remoteId != null && remoteId == tripId) {
                checkStop(TripEvent.WATCHDOG)
            }
        }
    }

    // Remote configuration changes need no handling in the detector.
    override fun onRemoteConfigurationUpdated(
        oldConfiguration: RemoteConfiguration,
        newConfiguration: RemoteConfiguration
    ) = Unit

    fun startIdleCountdown(trigger: TripEvent) {
        // At most one countdown runs. A second call while one is pending logs and returns, so the
        // first expiry time stays.
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(tripConfig.value.idleCountdownMillis())
        if (isIdleCountdownScheduled()) {
            Log.v(
                "Not starting countdown to idle timer of $timeoutSeconds seconds because it's already running",
                tag = LogTag.TRIP,
                target = LogTarget.LOCAL
            )
            return
        }
        Log.d(
            "Starting countdown to idle timer of $timeoutSeconds seconds to check stop trip due to '$trigger'...",
            tag = LogTag.TRIP
        )
        idleTimerTask =
            delayedTask(tripConfig.value.idleCountdownMillis(), IdleTimerTask(timeoutSeconds, trigger, this))
    }

    fun checkPossibleStart(event: TripEvent) {
        // Leaves IDLE for a possible start. It needs automatic mode and isAutoStartEligible, then
        // filters by event.
        stateLock.withLock {
            if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
                return
            }
            if (!isAutoStartEligible()) {
                return
            }
            when (event) {
                TripEvent.AUTOMOTIVE, TripEvent.CAR_CONNECTED -> switchToPossibleStart(event)
                TripEvent.HIGH_INTERPOLATED_SPEED, TripEvent.HIGH_INSTANT_SPEED -> {
                    val activityType = activityRecognizer.value.currentActivity.type
                    // A RUNNING user does not start a trip from speed alone. WALKING is not
                    // filtered here.
                    if (activityType == ActivityType.RUNNING) {
                        Log.d(
                            "Discarding '${stateMachine.state}' -> '${TripState.POSSIBLE_START}' switch due to " +
                                "'$event' because motion activity is '$activityType'",
                            tag = LogTag.TRIP
                        )
                        return
                    }
                    switchToPossibleStart(event)
                }
                TripEvent.ACCELERATION, TripEvent.DEVICE_EVENT, TripEvent.DRIVE -> {
                    // Device acceleration and device events only open trips in ASSISTED mode.
                    if (configuration.mode != ConfigurationMode.ASSISTED) {
                        return
                    }
                    switchToPossibleStart(event)
                }
                else -> Log.e(
                    "Unhandled event '$event' in check possible start with configuration " +
                        "'${configuration.mode}'",
                    tag = LogTag.TRIP
                )
            }
        }
    }

    /**
     * observeForever must be called on the main thread, so the subscription is posted there.
     */
    fun observeTripStorageOnMain(tripId: Long) {
        // Queues the observer setup on the main thread without waiting for it.
        HandlerExecutor.MAIN.launch { subscribeStorageObserver(tripId) }
    }

    /**
     * Each publish method copies its arguments once, and every listener gets those copies.
     */
    fun publishActivityChange(activity: MotionActivity, trip: Trip?) {
        val activityCopy = activity.copy()
        val tripCopy = trip?.copy()
        listeners.forEachListener(TripActivityUpdatedNotifier(activityCopy, tripCopy))
    }

    fun publishTripNotStarted(trip: Trip) {
        val copy = trip.copy()
        listeners.forEachListener(TripNotStartedNotifier(copy))
    }

    fun publishEventDetected(event: CrashEvent, sourceDevice: DeviceInfo, trip: Trip? = null) {
        val eventCopy = event.copy()
        val deviceCopy = sourceDevice.copy()
        val tripCopy = trip?.copy()
        listeners.forEachListener(TripCrashReceivedNotifier(eventCopy, deviceCopy, tripCopy))
    }

    /**
     * Reads the device's firmware through its connection. Without a connection, or in SENSOR mode,
     * nothing happens and the callback is never called.
     */
    fun connectBluetoothDevice(deviceInfo: DeviceInfo, callback: (() -> Unit)? = null) {
        if (configuration.mode == ConfigurationMode.SENSOR) {
            return
        }
        bluetoothManager.value.findConnection(deviceInfo)?.readFirmwareVersion(FirmwareVersionCallback(deviceInfo, callback, this))
    }

    fun publishEventDetected(event: DetectedEvent, sourceDevice: DeviceInfo, trip: Trip? = null) {
        val eventCopy = event.copy()
        val deviceCopy = sourceDevice.copy()
        val tripCopy = trip?.copy()
        listeners.forEachListener(TripEventReceivedNotifier(eventCopy, deviceCopy, tripCopy))
    }

    fun publishLocation(location: Location, trip: Trip?) {
        val locationCopy = location.copy()
        val tripCopy = trip?.copy()
        listeners.forEachListener(TripLocationUpdatedNotifier(locationCopy, tripCopy))
    }

    fun publishTripUpdate(trip: Trip) {
        val copy = trip.copy()
        listeners.forEachListener(TripStartedNotifier(copy))
    }

    fun start() {
        // Under stateLock, a second call while RUNNING is only logged.
        stateLock.withLock {
            if (detectorState == TripDetectorState.RUNNING) {
                Log.v("Trip detector is already started", tag = LogTag.TRIP, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Starting trip detector", tag = LogTag.TRIP)
            batteryManager.value.subscribe(this, executor)
            androidAutoManager.value.subscribe(this, executor)
            androidAutoManager.value.start()
            configurationManager.subscribe(this, executor)
            locationManager.value.subscribe(this, executor)
            locationManager.value.start()
            networkManager.value.subscribe(this, executor)
            watchdog.value.subscribe(this, executor)
            try {
                // Stored locations are marked processed on every start.
                locationRepository.value.markProcessed(true)
            } catch (e: Throwable) {
                Log.e("Failed to mark processed locations", throwable = e, tag = LogTag.TRIP)
            }
            if (isBluetoothEnabled(configuration)) {
                bluetoothManager.value.subscribe(this, executor)
            }
            if (isGeofencingEnabled(configuration)) {
                geofencingManager.value.subscribe(this, executor)
                geofencingManager.value.start()
            }
            if (isMotionSensorEnabled(configuration)) {
                motionSensor.value.subscribe(this, executor)
            }
            if (isMotionActivityEnabled(configuration)) {
                activityRecognizer.value.subscribe(this, executor)
                activityRecognizer.value.start()
            }
            if (isMultiDriverEnabled(configuration)) {
                multiDriverManager.value.subscribe(this, executor)
                multiDriverManager.value.start()
            }
            if (isOfflineDetectionEnabled(configuration)) {
                offlineDetector.value.start()
            }
            originEstimator.value.start()
            // Any stored trip is resumed before detectorState becomes RUNNING and waiters are
            // signalled.
            checkTripResume()
            saveBatteryInfo()
            detectorState = TripDetectorState.RUNNING
            stateCondition.signalAll()
        }
    }

    fun publishStateChange(newState: TripState, event: TripEvent) {
        listeners.forEachListener(TripStateMachineUpdatedNotifier(newState, event))
    }

    /**
     * Compares a crash's impact with the configured acceleration threshold without any margin.
     */
    fun Trip.isEventStrongEnough(event: CrashEvent): Boolean {
        return event.level >= eventThreshold
    }

    fun isFeatureStrongEnough(trip: Trip, event: DetectedEvent): Boolean {
        // The margin lowers the bar for device events. For example, with a threshold of 300 and a
        // margin of 50, any level from 250 up is strong enough.
        return event.level >= trip.eventThreshold - tripConfig.value.eventThresholdMargin()
    }

    fun isSpeedAboveThreshold(previousLocation: Location, newLocation: Location): Boolean {
        // The jump limit is converted to m/s before comparing; for example, 360 km/h becomes 100
        // m/s.
        return previousLocation.speedTo(newLocation) > tripConfig.value.getMaxJumpDistance().fromKmhToMs()
    }

    fun isLastSeenRecent(interval: Long): Boolean {
        // Always false in SENSOR mode. Since lastSeenTime starts at 0L, it stays false until a
        // threshold-crossing acceleration arrives.
        if (configuration.mode == ConfigurationMode.SENSOR) {
            return false
        }
        return !lastSeenTime.isOlderThan(interval)
    }

    // Writes the location twice to the raw log: a short record and a detailed one.
    fun logRawLocation(trip: Trip?, state: TripState, location: Location) {
        val stateCode = when (state) {
            TripState.IDLE -> "I"
            TripState.POSSIBLE_START -> "PS"
            TripState.TRIP -> "T"
            TripState.POSSIBLE_STOP -> "PE"
        }
        // The trip id is only logged in TRIP or POSSIBLE_STOP. Other states log -1, even when a
        // possible start trip exists.
        val tripId = if (trip != null && state.oneOf(TripState.TRIP, TripState.POSSIBLE_STOP)) {
            trip.id.toString()
        } else {
            "-1"
        }
        val bluetoothName = trip?.deviceId ?: "-"
        val latitude = location.latitude
        val longitude = location.longitude
        val altitude = location.altitude
        val horizontalAccuracy = location.horizontalAccuracy
        val verticalAccuracy = location.verticalAccuracy
        val bearing = location.bearing
        // A negative bearing means none, the same test the speed windows use.
        val hasBearing = location.bearing >= 0.0f
        val speed = location.speed
        val speedAccuracy = location.speedAccuracy
        val iso8601 = location.timestamp.iso8601
        Log.v(
            "{\"sta\": \"$stateCode\", \"tid\": $tripId, \"lat\": $latitude, \"lng\": $longitude" +
                ", \"spd\": $speed, \"ble\": \"$bluetoothName\", \"time\": \"$iso8601\"}",
            "{\"sta\": \"$stateCode\", \"tid\": $tripId, \"lat\": $latitude, \"lng\": $longitude" +
                ", \"acc\": $horizontalAccuracy, \"spd\": $speed, \"spdAcc\": $speedAccuracy" +
                ", \"hasBea\": $hasBearing, \"bea\": $bearing, \"alt\": $altitude, \"altAcc\": " +
                "$verticalAccuracy, \"ble\": \"$bluetoothName\", \"time\": \"$iso8601\"}",
            tag = LogTag.RAW
        )
    }

    override fun onMotionsDetected(motions: List<Motion>) {
        stateLock.withLock {
            val trip = ongoingTrip ?: return
            val localId = trip.id ?: return
            // Samples older than the trip start are not stored.
            if (motions.any { it.timestamp < trip.startTime }) {
                return
            }
            try {
                motionRepository.value.addMotions(motions, localId)
            } catch (e: Throwable) {
                Log.e(
                    "Failed to persist ${motions.size} motion samples to local storage",
                    throwable = e,
                    tag = LogTag.TRIP
                )
            }
        }
    }

    override fun onActivityChanged(activity: MotionActivity) {
        try {
            val type = activity.type
            // AUTOMOTIVE can confirm a possible start or stop, or open one from IDLE. WALKING
            // moves TRIP to POSSIBLE_STOP, or tries to stop a POSSIBLE_STOP.
            if (type == ActivityType.AUTOMOTIVE) {
                if (stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.POSSIBLE_STOP)) {
                    checkPossibleStart2(TripEvent.AUTOMOTIVE)
                } else if (stateMachine.state == TripState.IDLE) {
                    checkPossibleStart(TripEvent.AUTOMOTIVE)
                }
            } else if (type == ActivityType.WALKING) {
                if (stateMachine.state == TripState.TRIP) {
                    checkPossibleStop(TripEvent.WALKING)
                } else if (stateMachine.state == TripState.POSSIBLE_STOP) {
                    checkStop(TripEvent.WALKING)
                }
            }
        } finally {
            // Published in finally, so listeners see every activity even if a check throws.
            publishActivityChange(activity, ongoingTrip)
        }
    }

    /**
     * Reads the device's last battery level through its connection. Without a connection, or in
     * SENSOR mode, nothing happens and the callback is never called.
     */
    fun disconnectBluetoothDevice(deviceInfo: DeviceInfo, callback: (() -> Unit)? = null) {
        if (configuration.mode == ConfigurationMode.SENSOR) {
            return
        }
        bluetoothManager.value.findConnection(deviceInfo)?.readLastBatteryLevel(BatteryLevelCallback(deviceInfo, callback, this))
    }

    internal fun publishTripStopped(trip: Trip) {
        // Listeners get a copy, not the trip object itself.
        val snapshot = trip.copy()
        listeners.forEachListener(TripStoppedNotifier(snapshot))
    }

    internal fun startGpsCountdown(reductionDelay: Long) {
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(reductionDelay)
        // A running countdown is not restarted. For example, with a 30 s countdown running, a 5 s
        // burst request leaves the 30 s end time in place.
        if (isTripTimerScheduled()) {
            Log.v("Not starting countdown of $timeoutSeconds seconds to reduce GPS frequency because it's already running", tag = LogTag.TRIP, target = LogTarget.LOCAL)
        } else {
            Log.d("Starting countdown of $timeoutSeconds seconds to reduce GPS frequency...", tag = LogTag.TRIP)
            countdownTask = delayedTask(reductionDelay, GpsFrequencyReducerTask(timeoutSeconds, this))
        }
    }

    /**
     * Must run on the main thread because LiveData requires it. The adapter compares equal to the
     * registered observer because both delegate to onTripChanged.
     */
    internal fun detachTripObserver() {
        stateLock.withLock {
            val liveData = tripLiveData ?: return
            liveData.removeObserver(ObserverFunctionAdapter(onTripChanged))
            tripLiveData = null
        }
    }

    /**
     * Starts GPS with high frequency for [delayMillis] milliseconds.
     * After, a countdown reduces the GPS frequency again.
     */
    internal fun startGpsBurst(delayMillis: Long, reason: String? = null) {
        val baseMessage = "Starting GPS burst of ${TimeUnit.MILLISECONDS.toSeconds(delayMillis)} seconds"
        Log.i(reason?.let { "$baseMessage: $it" } ?: baseMessage, tag = LogTag.TRIP)
        locationManager.value.applyFrequency(LocationFrequency.FAST)
        // The FAST frequency lasts until the countdown, if it was not already running, hands back
        // SLOW.
        startGpsCountdown(delayMillis)
        DriveKitService.sendAction("ACTION.GPS_BURST")
    }

    /**
     * Retries the resumed device's connection. Attempts run from attempt up to maxAttempts
     * inclusive, and the first waits delayMillis. For example, maxAttempts 3 allows attempts 0
     * through 3. ConnectionRetryCallback clears connectedDevice after attempt 3, so the next call
     * does nothing.
     */
    internal fun scheduleConnect(attempt: Int = 0, maxAttempts: Int, delayMillis: Long = 1000) {
        connectedDevice?.let { device ->
            if (attempt > maxAttempts) return
            batteryCheckTask?.cancel()
            batteryCheckTask = delayedTask(delayMillis) {
                val connectedDevices = bluetoothManager.value.connectedDevices2
                val pendingDevices = bluetoothManager.value.pendingDevices
                // A connected device ends the chain. A pending one is checked again after
                // sampleWindowMillis without a new connect call.
                if (connectedDevices.contains(device) || pendingDevices.contains(device)) {
                    // Device is already connected or pending: retry later only while pending
                    if (pendingDevices.contains(device)) {
                        scheduleConnect(attempt + 1, maxAttempts, tripConfig.value.sampleWindowMillis)
                    }
                } else {
                    // Device is neither connected nor pending
                    Log.d("Trying to connect to $device ($attempt of $maxAttempts)", tag = LogTag.TRIP)
                    bluetoothManager.value.connect(
                        device = device,
                        callback = ConnectionRetryCallback(attempt, maxAttempts, this@TripDetector)
                    )
                }
            }
        }
    }

    /**
     * Start a manual trip.
     * <ul>
     *     <li>If trip is already recording, the trip will not be modified</li>
     * </ul>
     */
    fun startManualTrip() {
        stateLock.withLock {
            if (detectorState != TripDetectorState.RUNNING) {
                Log.e("Cannot start manual trip recording because trip detector is not running", tag = LogTag.TRIP, target = LogTarget.LOCAL)
                return
            }
            if (configuration.tripDetectionMode != TripDetectionMode.MANUAL) {
                Log.w("Cannot start manual trip recording because trip detection mode is '${configuration.tripDetectionMode}'", tag = LogTag.TRIP)
                return
            }
            // From IDLE a trip goes through POSSIBLE_START first. From POSSIBLE_START it goes
            // straight to TRIP. Because the event is MANUAL, switchToTrip does not rebuild the
            // remote id.
            val state = stateMachine.currentState
            val canStart = state.oneOf(TripState.IDLE, TripState.POSSIBLE_START)
            if (!canStart) {
                Log.w("Cannot start manual trip recording because it's already ongoing", tag = LogTag.TRIP)
                return
            }
            val event = TripEvent.MANUAL
            // Move to possible start first when idle
            if (stateMachine.currentState == TripState.IDLE) {
                switchToPossibleStart(event)
            }
            // Finish start
            switchToTrip(event)
        }
    }

    fun stopManualTrip() {
        stateLock.withLock {
            if (detectorState != TripDetectorState.RUNNING) {
                Log.e("Cannot stop manual trip recording because trip detector is not running", tag = LogTag.TRIP)
                return
            }
            if (configuration.tripDetectionMode != TripDetectionMode.MANUAL) {
                Log.w("Cannot stop manual trip recording because trip detection mode is '${configuration.tripDetectionMode})'", tag = LogTag.TRIP)
                return
            }
            if (!stateMachine.currentState.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) {
                Log.w("Cannot stop manual trip recording because it's not ongoing", tag = LogTag.TRIP)
                return
            }
            // With MANUAL, switchToIdle passes the current time to setTripParent instead of using
            // the last point's date.
            switchToIdle(TripEvent.MANUAL)
        }
    }

    fun stop() {
        // Sources are unsubscribed first so no new callback arrives. Then the observer is
        // detached, the timers are cancelled, any open session is closed with SHUTDOWN and the
        // state becomes IDLE.
        stateLock.withLock {
            if (detectorState == TripDetectorState.IDLE) {
                Log.v("Trip detector is already stopped", tag = LogTag.TRIP, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Stopping trip detector", tag = LogTag.TRIP)

            // Stop receiving events
            batteryManager.value.unsubscribe(this)
            bluetoothManager.value.unsubscribe(this)
            androidAutoManager.value.unsubscribe(this)
            androidAutoManager.value.stop()
            configurationManager.unsubscribe(this)
            networkManager.value.unsubscribe(this)
            watchdog.value.unsubscribe(this)
            geofencingManager.value.unsubscribe(this)
            geofencingManager.value.stop()
            motionSensor.value.unsubscribe(this)
            motionSensor.value.stop()
            eventDetector.value.stop()
            activityRecognizer.value.unsubscribe(this)
            activityRecognizer.value.stop()
            offlineDetector.value.stopDetector()
            multiDriverManager.value.unsubscribe(this)
            multiDriverManager.value.stop()
            originEstimator.value.stop()
            locationManager.value.unsubscribe(this)
            locationManager.value.stop()
            drivingDetector.value.stop()

            awaitMainThreadSync()
            cancelIdleCountdown()
            cancelTripTimer()
            cancelStartWindowCountdown()

            if (isInTripSession()) {
                switchToIdle(TripEvent.SHUTDOWN)
            }

            detectorState = TripDetectorState.IDLE
            stateCondition.signalAll()
        }
    }

    fun dispose() {
        // Repository close failures are ignored one by one, so each close is attempted.
        stop()
        Log.i("Disposing trip detector", tag = LogTag.TRIP)
        runCatching { tripRepository.value.close() }
        runCatching { eventRepository.value.close() }
        runCatching { crashRepository.value.close() }
    }

    internal fun logTripSummary(trip: Trip) {
        // Builds one multi-line summary from stored transitions, locations, battery rows and
        // counts. Any failure is logged instead of thrown.
        try {
            val tripId = trip.id ?: throw StorageException.ReadFailure("missing trip identifier")
            val batteryInfo = batteryRepository.value.getBatteries(tripId)
            val transitions = transitionRepository.value.getTransitions(tripId)
            val locations = locationRepository.value.getLocationsByTrip(tripId)
            val title = "Performed '${transitions.size}' transitions on trip '${trip.remoteId}'"
            var summary = "$title:\n"
            // A transition without a source is the first one of the trip, written as a beginning.
            transitions.forEachIndexed { index, tripTransition ->
                summary += if (tripTransition.source != null) {
                    val source = tripTransition.source
                    val destination = tripTransition.destination
                    val event = tripTransition.event
                    val time = tripTransition.timestamp.iso8601
                    "\n${index + 1}. Move from '$source' to '$destination' due to event '$event' at $time"
                } else {
                    val destination = tripTransition.destination
                    val event = tripTransition.event
                    val time = tripTransition.timestamp.iso8601
                    "\n${index + 1}. Begin with '$destination' due to event '$event' at $time"
                }
            }
            summary += "\n"
            locations.firstOrNull()?.let { location ->
                summary += "\nStarted at: ${location.latitude}, ${location.longitude}"
            }
            locations.lastOrNull()?.let { location ->
                summary += "\nFinished at: ${location.latitude}, ${location.longitude}"
            }

            if (trip.origin != null) {
                summary += "\nEstimated origin at: ${trip.origin!!.latitude}, ${trip.origin!!.longitude}"
            }

            // With no locations the average is NaN and the maximum falls back to 0.
            val averageSpeed = locations.map { it.speed }.average().fromMsToKmh()
            summary += "\nAverage speed: ${String.format("%.2f", averageSpeed)} km/h"

            val maxSpeed = locations.maxOfOrNull { it.speed }?.toDouble() ?: 0.0
            summary += "\nMax speed: ${String.format("%.2f", maxSpeed.fromMsToKmh())} km/h"

            summary += "\nNumber of stops: ${locations.stopCount()}"
            summary += "\nTotal distance: ${String.format("%.2f", locations.locationDistanceKm())} km"
            summary += "\nTotal events: ${eventRepository.value.countEventsByTrip(tripId)}"
            summary += "\nTotal crashes: ${crashRepository.value.countCrashes(tripId)}"
            summary += "\nTotal distractions: ${distractionRepository.value.countDistractions(tripId)}"

            // A trip without an end time is measured up to now.
            val durationMillis = (trip.endTime ?: now()) - trip.startTime
            summary += "\nDuration: ${durationMillis.milliseconds.formatDuration()}"

            // The battery rows are classified as mostly unplugged, mostly charging or unknown, in
            // that order. Drain details only appear when the battery was mostly unplugged.
            summary += when {
                batteryInfo.isMostlyUnplugged() -> {
                    var message = "\nBattery state: draining"
                    message += "\nBattery drain: ${(batteryInfo.batteryUsedPercent() * 100).toInt()}%"
                    val drainSpeed = batteryInfo.consumptionRate()
                    if (drainSpeed != null) {
                        message += "\nBattery drain level: $drainSpeed"
                    }
                    message
                }
                batteryInfo.isMostlyCharging() -> "\nBattery state: charging"
                else -> "\nBattery state: unknown"
            }
            Log.i(title, summary, tag = LogTag.SUMMARY)
        } catch (ex: Throwable) {
            Log.e("Failed to log trip summary", tag = LogTag.SUMMARY, throwable = ex)
        }
    }
}

/**
 * Each notifier is a function object holding copied values. forEachListener calls it once per
 * subscriber.
 */
class TripActivityUpdatedNotifier(
    val activity: MotionActivity,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripActivityUpdated(activity, trip)
    }
}

class TripCrashReceivedNotifier(
    val crashEvent: CrashEvent,
    val deviceInfo: DeviceInfo,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripCrashReceived(crashEvent, deviceInfo, trip)
    }
}

class TripEventReceivedNotifier(
    val detectedEvent: DetectedEvent,
    val deviceInfo: DeviceInfo,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripEventReceived(detectedEvent, deviceInfo, trip)
    }
}

class TripLocationUpdatedNotifier(
    val location: Location,
    val trip: Trip?
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripLocationUpdated(location, trip)
    }
}

class TripNotStartedNotifier(val trip: Trip) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripNotStarted(trip)
    }
}

class TripStartedNotifier(val trip: Trip) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripStarted(trip)
    }
}

class TripStateMachineUpdatedNotifier(
    val tripState: TripState,
    val tripEvent: TripEvent
) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripStateMachineUpdated(tripState, tripEvent)
    }
}

class TripStoppedNotifier(val trip: Trip) : (TripDetectorListener) -> Unit {
    override fun invoke(listener: TripDetectorListener) {
        listener.onTripStopped(trip)
    }
}

/**
 * Executed when the countdown to reduce the GPS frequency has expired
 */
internal fun GpsFrequencyReducerTask(seconds: Long,
									 detector: TripDetector): (delayedTask: TimerTask) -> Unit {
	// Clears countdownTask first, so isTripTimerScheduled reports false before the frequency drops
	// to SLOW.
	return {
		Log.d("Countdown to reduce GPS frequency expired ($seconds seconds)", tag = LogTag.TRIP)
		detector.countdownTask = null
		detector.locationManager.value.applyFrequency(LocationFrequency.SLOW)
	}
}

/**
 * The delayed task that will be invoked after [seconds] are expired.
 *
 * It clears the idle timer and then dispatches [event] to check the trip stop.
 */
internal fun IdleTimerTask(seconds: Long, event: TripEvent, detector: TripDetector): (delayedTask: TimerTask) -> Unit = {
	Log.d("Countdown to idle timer expired ($seconds seconds): checking trip stop due to '$event'", tag = LogTag.TRIP)
	detector.idleTimerTask = null
	detector.checkStop(event)
}

/**
 * The delayed task that will be invoked after [seconds] are expired.
 *
 * If the trip is still in [TripState.POSSIBLE_START], it dispatches [TripEvent.START_FAILURE].
 */
internal fun StartWindowTimerTask(seconds: Long,
								  detector: TripDetector): (delayedTask: TimerTask) -> Unit {
	return {
		try {
			val tripState = TripState.POSSIBLE_START
			Log.d("Countdown to cancel '$tripState' window expired ($seconds seconds)", tag = LogTag.TRIP)
			// Acts only if a trip exists and the machine is still in POSSIBLE_START. The finally
			// block clears the field even if checkStop throws.
			detector.ongoingTrip?.apply {
				if (detector.tripState.state == tripState) {
					Log.d("Not starting trip $remoteId because state is '${detector.tripState.state}' but its time window expired", tag = LogTag.TRIP)
					detector.checkStop(TripEvent.START_FAILURE)
				}
			}
		} finally {
			detector.startWindowTask = null
		}
	}
}

/**
 * Builds the battery-level result handler: it stores the level on the current trip only when that
 * trip has no level yet and belongs to this device.
 */
internal fun BatteryLevelCallback(device: DeviceInfo,
								  onDone: (() -> Unit)?,
								  detector: TripDetector): (Result<Int>) -> Unit {
	// onDone runs after both failure and success, so the chain from connectBluetoothDevice
	// continues either way.
	return { result ->
		result.onFailure { t ->
			Log.e("Failed to read battery level of device ($device)", throwable = t, tag = LogTag.TRIP)
			onDone?.invoke()
		}
		result.onSuccess { level ->
			val trip = detector.ongoingTrip
			// A trip with no id or an already stored level, or one from another device, is left untouched.
			if (trip?.id != null && trip.deviceBatteryLevel == null && device.id == trip.deviceId) {
				try {
					detector.tripRepository.value.setDeviceBatteryLevel(id = trip.id!!, batteryLevel = level)
				} catch (t: Throwable) {
					Log.e("Failed to set device battery level ($level) to trip ${trip.remoteId}", throwable = t, tag = LogTag.TRIP)
				}
			}
			onDone?.invoke()
		}
	}
}

/**
 * Runs after each connection attempt, whatever the result. On the last attempt a failure during a
 * session ends the trip with DEVICE_UNAVAILABLE, and connectedDevice is cleared. Then the next
 * attempt is scheduled, and it does nothing once connectedDevice is null.
 */
internal fun ConnectionRetryCallback(attempt: Int,
									 maxAttemps: Int,
									 detector: TripDetector): (Result<Unit>) -> Unit {
	return { result ->
		if (attempt == maxAttemps) {
			if (result.exceptionOrNull() != null && detector.tripState.state.oneOf(
					TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP
				)) {
				detector.checkStop(TripEvent.DEVICE_UNAVAILABLE)
			}
			detector.connectedDevice = null
		}
		// The retry after a connect result waits 100 ms. The pending case in scheduleConnect waits
		// sampleWindowMillis instead.
		val delay = TimeUnit.MILLISECONDS.toMillis(100)
		detector.scheduleConnect(attempt + 1, maxAttemps, delay)
	}
}

/**
 * Builds the firmware result handler: it stores the version on the current trip only when that
 * trip has no firmware value yet and belongs to this device.
 */
internal fun FirmwareVersionCallback(device: DeviceInfo,
									 onDone: (() -> Unit)?,
									 detector: TripDetector): (Result<Version>) -> Unit {
	// onDone runs after both failure and success. switchToPossibleStart passes a callback that
	// goes on to the battery level read.
	return { result ->
		result.onFailure { t ->
			Log.e("Failed to read firmware number of device ($device)", throwable = t, tag = LogTag.TRIP)
			onDone?.invoke()
		}
		result.onSuccess { firmwareVersion ->
			val trip = detector.ongoingTrip
			// A trip with no id or an already stored firmware, or one from another device, is left
			// untouched.
			if (trip?.id != null && trip.deviceFw == null && device.id == trip.deviceId) {
				try {
					detector.tripRepository.value.setDeviceFw(id = trip.id!!, deviceFw = firmwareVersion)
				} catch (t: Throwable) {
					Log.e("Failed to set device firmware ($firmwareVersion) to trip ${trip.remoteId}", throwable = t, tag = LogTag.TRIP)
				}
			}
			onDone?.invoke()
		}
	}
}

/**
 * Lets removeObserver find the observer that was registered with Observer(onTripChanged), by
 * wrapping the same function.
 */
class ObserverFunctionAdapter<T>(val function: Function1<T, Unit>) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    /**
     * Equal to any Observer that is also a FunctionAdapter delegating to the same function
     * instance. Building the adapter from onTripChanged again therefore matches the registered
     * one.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    /**
     * Uses the function's hash, consistent with equals comparing the function delegate.
     */
    override fun hashCode(): Int = function.hashCode()
}
