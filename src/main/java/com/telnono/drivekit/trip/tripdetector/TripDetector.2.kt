package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.bluetooth.multidriver.MultidriverManager
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.statemachine.StateTransition
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.SettingsRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.ConfigurationModeMapper
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.octokit.common.now
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.dropped
import com.telnono.octokit.extensions.fromKmhToMs
import com.telnono.octokit.extensions.fromMsToKmh
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.extensions.windows
import com.telnono.octokit.observers.ListenedBy
import org.koin.core.component.inject

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kotlin.Lazy
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.seconds

/**
 * Trip detection engine: decides when trips start, resume and stop based on
 * events from location, motion, Bluetooth, battery and network.
 */
internal class TripDetector : ListenedBy<TripListener>,
    ScopedKoinComponent,
    BatteryListener,
    BleManagerListener,
    LocationManagerListener,
    MotionListener,
    ActivityListener,
    ConfigurationListener,
    GeofencingListener,
    AndroidAutoCallback,
    MultidriverListener,
    NetworkServiceListener,
    ConfigurationProvider,
    WatchdogListener {

    companion object {

        /** Default delay before retrying GPS to detect a stop. */
        private val DELAY_TO_RETRY_GPS_TO_DETECT_STOP = 20.seconds.inWholeMilliseconds
        private val DELAY_TO_RETRY_GPS_PHONE_CHARGING = 30.seconds.inWholeMilliseconds
        private val DELAY_TO_RETRY_GPS_PHONE_LOW_POWER = 5.seconds.inWholeMilliseconds
        private val DELAY_TO_RETRY_GPS_USER_RUNNING_OR_WALKING = 15.seconds.inWholeMilliseconds
    }

    val configurationManager: Lazy<ConfigurationProvider> = inject()
    val batteryManager: Lazy<BatteryMonitor> = inject()
    val bluetoothManager: Lazy<BluetoothConnectionManager> = inject()
    val distractionsManager: Lazy<DistractionManager> = inject()
    val multiDriverManager: Lazy<MultidriverManager> = inject()
    val tripConfig: Lazy<TripConfig> = inject()
    val offlineDetector: Lazy<TripDetectorOfflineHandler> = inject()
    val batteryRepository: Lazy<BatteryRepository> = inject()
    val distractionRepository: Lazy<DistractionRepository> = inject()
    val eventRepository: Lazy<EventRepository> = inject()
    val locationRepository: Lazy<LocationRepository> = inject()
    val settingsRepository: Lazy<SettingsRepository?> = inject()
    val transitionRepository: Lazy<TransitionRepository> = inject()
    val tripRepository: Lazy<TripRepository> = inject()

    /**
     * Guards the trip detection state; held while checking a stop, resuming a trip
     * and setting the ongoing trip.
     */
    val stateLock: Lock = ReentrantLock()

    /** Serial executor on which trip checks are launched. */
    val executor: Lazy<SerialExecutor> = inject()

    /** Trip detection state machine. */
    lateinit var stateMachine: StateMachine

    var accumulatedDistance: Double = 0.0
    /** Current ongoing trip, or null if no trip is active. */
    var ongoingTrip: Trip? = null
    /** Timestamp of the last significant acceleration received from the connected device. */
    var lastAccelerationTime: Long = 0L
    var connectedDevice: DeviceInfo? = null

    /**
     * Held under stateLock so a stop decision cannot interleave with a trip resume or with setting
     * the ongoing trip. Does nothing unless trip detection is AUTOMATIC, and any failure,
     * including a missing trip or trip id, is logged and swallowed.
     */
    fun checkStop(tripEvent: TripEvent) = stateLock.withLock {
        if (copyConfiguration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
            return@withLock
        }

        try {
            // Throws into the catch below, so an event with no ongoing trip only logs an error.
            val currentTrip = getCurrentTrip() ?: throw StorageException.SyncFailure("no trip is ongoing")
            val tripId = currentTrip.id ?: throw StorageException.ReadFailure("missing trip identifier")
            when (tripEvent) {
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

                // A discarded connection request ends the trip only in MULTIDRIVER mode; in other
                // modes it is ignored.
                TripEvent.CONNECTION_REQUEST_DISCARDED -> {
                    if (copyConfiguration.mode == ConfigurationMode.MULTIDRIVER) {
                        switchToIdle(tripEvent)
                    }
                }
                // SENSOR mode does not depend on the device, so losing it there does not end the
                // trip.
                TripEvent.DEVICE_CALIBRATION,
                TripEvent.DEVICE_FOTA,
                TripEvent.DEVICE_DISCONNECTED,
                TripEvent.DEVICE_UNAVAILABLE -> {
                    // Stop when device is lost, except in SENSOR mode
                    if (copyConfiguration.mode == ConfigurationMode.SENSOR) {
                        return@withLock
                    }
                    switchToIdle(tripEvent)
                }

                // A low battery ends the trip only in SENSOR mode; other modes ignore it.
                TripEvent.BATTERY_LOW -> {
                    // Only stop in SENSOR mode
                    if (copyConfiguration.mode != ConfigurationMode.SENSOR) {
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
                    // A trip younger than the window cannot have been idle for the whole window,
                    // so the stop check is skipped.
                    if (!currentTrip.startTimestamp.isOlderThan(slidingWindowSize)) {
                        return@withLock
                    }

                    val locations = locationRepository.value.getLocationsSince(
                        now() - slidingWindowSize,
                        tripId
                    )
                    val minimumIdleTrail = TimeUnit.MILLISECONDS.toSeconds(slidingWindowSize)
                    val speedsMs = locations.map { it.speed }
                    val lastSecondsAverageSpeedMs = speedsMs.average()
                    // An empty location list averages to NaN, which does not block the stop; only
                    // a real average above the threshold keeps the trip going.
                    if (!lastSecondsAverageSpeedMs.isNaN() && lastSecondsAverageSpeedMs
                        > tripConfig.value.getLowSpeedThreshold().fromKmhToMs()
                    ) return@withLock

                    var stop = false

                    // Speed is low; check the speed windows and the acceleration from the connected device
                    val speedsByWindow = speedsMs
                        .windows(tripConfig.value.getMaxInterpolationSamples(), true)
                    // Too few windows gives no decision, so the trip keeps going until enough
                    // locations are stored.
                    if (speedsByWindow.size < tripConfig.value.getMaxJumpDistanceCount()) {
                        return@withLock
                    }
                    // Stops only if every window after the first has an average at or below the
                    // low-speed threshold; an empty window averages to NaN and counts as slow.
                    stop = speedsByWindow
                        .drop(1)  // Skip the first window
                        .all {
                            val lastWindowAverageSpeed = it.average()
                            lastWindowAverageSpeed.isNaN() || lastWindowAverageSpeed <=
                                tripConfig.value.getLowSpeedThreshold().fromKmhToMs()
                        }

                    // With a connected device, a stop on low speed is still held back if the
                    // device reported a significant acceleration within getMaxJumpDistance()
                    // milliseconds.
                    if (stop && isDeviceConnected()) {
                        val delayToSkipTrigger = tripConfig.value.getMaxJumpDistance()
                        if (isSensorDataFresh(delayToSkipTrigger)) {
                            // Do not stop if there was a recent significant acceleration
                            return@withLock
                        }
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(delayToSkipTrigger)
                        Log.d("Didn't receive significant acceleration from connected device in the last $seconds seconds, last was on ${lastAccelerationTime.iso8601}", tag = LogTag.TRIP)
                    }

                    if (stop) {
                        Log.d("Stopping trip ${currentTrip.displayId} due to '$tripEvent' because idle from more than $minimumIdleTrail seconds", tag = LogTag.TRIP)
                        switchToIdle(tripEvent)
                    }
                }
                TripEvent.PARK -> {
                    // Do not stop in park in SENSOR mode
                    if (copyConfiguration.mode == ConfigurationMode.SENSOR) {
                        return@withLock
                    }

                    // A park event ends the trip only while the state is POSSIBLE_START or
                    // POSSIBLE_STOP, never from TRIP.
                    if (stateMachine.state != TripState.POSSIBLE_START && stateMachine.state != TripState.POSSIBLE_STOP) {
                        return@withLock
                    }

                    switchToIdle(tripEvent)
                }

                TripEvent.WALKING -> {
                    // Do not stop 'too early'
                    if (hasIdleCountdown()) {
                        Log.d("Discarding '$tripEvent' event to stop trip because countdown to idle is still pending", tag = LogTag.TRIP)
                        return@withLock
                    }

                    val lastLocation = locationRepository.value.getLastLocation(tripId)
                        ?: throw StorageException.WriteFailure("could not retrieve last location")

                    // SENSOR mode uses its own location timeout; every other mode uses the common
                    // one.
                    val maxTimeIntervalBetweenEvents =
                        if (copyConfiguration.mode == ConfigurationMode.SENSOR) {
                            tripConfig.value.getSensorLocationTimeoutMillis()
                        } else {
                            tripConfig.value.getLocationTimeoutMillis()
                        }
                    val isLocationDataAvailable =
                        !lastLocation.timestamp.isOlderThan(maxTimeIntervalBetweenEvents)

                    // Stops only when the last location is older than the mode's timeout and it is
                    // not the case that a non-SENSOR mode still has a Bluetooth connection; with a
                    // connection in ASSISTED or MULTIDRIVER the speed windows below still decide.
                    if (!isLocationDataAvailable &&
                        (!(copyConfiguration.mode != ConfigurationMode.SENSOR &&
                                bluetoothManager.value.hasConnections()))
                    ) {
                        TimeUnit.MILLISECONDS.toSeconds(maxTimeIntervalBetweenEvents).also {
                            Log.d("Stopping trip ${currentTrip.displayId} due to '$tripEvent' because last location timestamp is older than $it seconds", tag = LogTag.TRIP)
                        }
                        switchToIdle(tripEvent)
                        return@withLock
                    }

                    // The number of locations checked depends on the mode, the Bluetooth
                    // connection and whether the last location is recent
                    val slidingWindowSize = if (copyConfiguration.mode.oneOf(ConfigurationMode.ASSISTED, ConfigurationMode.MULTIDRIVER) &&
                        bluetoothManager.value.hasConnections() &&
                        isLocationDataAvailable
                    ) {
                        tripConfig.value.getTripTimeoutMillis()
                    } else {
                        tripConfig.value.getSamplesPerWindow()
                    }

                    // Keeps a location only when more time than getMinPositionsCount() has passed
                    // since the previous one, so closely spaced fixes do not add extra samples to
                    // the windows.
                    fun filterClosePositions(previous: Location, current: Location): Boolean {
                        val distance = (current.timestamp - previous.timestamp)
                        return distance > tripConfig.value.getMinPositionsCount()
                    }

                    val lastSlidingWindowLocations = locationRepository.value
                        .getLastLocations(slidingWindowSize, tripId)
                        .dropped(::filterClosePositions)
                        .map { it.speed }
                        .windows(tripConfig.value.getStopDelayMillis(), true)

                    // With fewer speed windows than getMinSamplesCount() the trip is never stopped
                    // on WALKING, since there is too little data to judge.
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
                            Log.d("Stopping trip ${currentTrip.displayId} due to '$tripEvent' because no speed window out of ${lastSlidingWindowLocations.size} has average speed > ${tripConfig.value.getLowSpeedThreshold()} km/h", tag = LogTag.TRIP)
                            switchToIdle(tripEvent)
                        } else {
                            Log.d("Not stopping trip ${currentTrip.displayId} due to '$tripEvent' because at least 1 speed window out of ${lastSlidingWindowLocations.size} has average speed $lowestSlidingWindow > ${tripConfig.value.getLowSpeedThreshold()} km/h", tag = LogTag.TRIP)
                        }
                    } else {
                        Log.d("Not stopping trip ${currentTrip.displayId} due to '$tripEvent' because speed windows count is ${lastSlidingWindowLocations.size} < ${tripConfig.value.getMinSamplesCount()}", tag = LogTag.TRIP)
                    }
                }

                else -> {
                    Log.e("Unhandled event '$tripEvent' in check stop with configuration '${copyConfiguration.mode}'", tag = LogTag.TRIP)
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
        if (stateMachine.state == TripState.IDLE &&
            copyConfiguration.tripDetectionMode == TripDetectionMode.AUTOMATIC
        ) {
            startGpsBurst(DELAY_TO_RETRY_GPS_TO_DETECT_STOP)
        }
    }

    /**
     * Starts a GPS burst with a delay depending on the battery and the user's activity.
     */
    fun scheduleStopCheck() = when {
        isBatteryCharging() ->
            startGpsBurst(
                DELAY_TO_RETRY_GPS_PHONE_CHARGING,
                "battery is charging"
            )

        isBatteryLow() ->
            startGpsBurst(
                DELAY_TO_RETRY_GPS_PHONE_LOW_POWER,
                "battery '${batteryManager.value.getMode().toString()}' mode detected"
            )

        isWalkingOrRunning() ->
            startGpsBurst(
                DELAY_TO_RETRY_GPS_USER_RUNNING_OR_WALKING,
                "running/walking detected"
            )

        else ->
            startGpsBurst(DELAY_TO_RETRY_GPS_TO_DETECT_STOP)
    }

    fun setOngoingTrip(tripEntity: Trip?) = stateLock.withLock {
        this.ongoingTrip = tripEntity
    }

    /**
     * Resumes the ongoing trip found in storage, or closes it when the last location
     * exceeds the resume timeout or the configuration mode changed.
     */
    fun checkTripResume() = stateLock.withLock {
        try {
            val currentTrip = tripRepository.value.getOngoingTrip(ConnectivityState.ONLINE)
                ?: return@withLock
            val tripId = currentTrip.id ?: return@withLock

            val configurationModeChanged =
                currentTrip.driveMode != ConfigurationModeMapper.toDriveMode(copyConfiguration.mode)
            val lastLocation = locationRepository.value.getLastLocation(tripId)
            // With no stored location the timeout counts as exceeded, so the trip is closed or
            // deleted instead of resumed.
            val resumeTimeoutExceeded = lastLocation?.let {
                it.timestamp.isOlderThan(tripConfig.value.getResumeTimeoutMillis())
            } ?: true

            if (!configurationModeChanged && !resumeTimeoutExceeded) {
                // Fails the whole resume if the trip names a device that is not in local storage.
                currentTrip.deviceId?.let { deviceId ->
                    connectedDevice = bluetoothManager.value.getDevice(deviceId)
                        ?: throw StorageException.WriteFailure("missing device with id $deviceId in local storage")
                }
                Log.i("Resuming trip: ${currentTrip.displayId}", tag = LogTag.TRIP)
                setOngoingTrip(currentTrip)
                // The ongoing trip is set before the state switch, so handlers reached from
                // switchTo* see the restored trip.
                restoreTrip(tripId)
                lastLocation?.let {
                    distractionsManager.value.restore(tripId, it.timestamp)
                }
                // The state machine is moved back to the state matching the stored status, using
                // RESUME as the event.
                when (currentTrip.status) {
                    TripStatus.POSSIBLE_START -> switchToPossibleStart(TripEvent.RESUME)
                    TripStatus.TRIP -> switchToTrip(TripEvent.RESUME)
                    TripStatus.POSSIBLE_STOP -> switchToPossibleStop(TripEvent.RESUME)
                    // An ongoing trip must never be FINISHED or INVALID, so finding one is treated
                    // as a storage failure.
                    TripStatus.FINISHED,
                    TripStatus.INVALID -> throw StorageException.SyncFailure("Found ongoing trip with id=${currentTrip.displayId} and status=${currentTrip.status}")
                    else -> {}
                }
                scheduleCheck(maxAttempts = tripConfig.value.getMaxCheckAttempts())
            } else {
                when (currentTrip.status) {
                    // A trip that never got past POSSIBLE_START is deleted outright instead of
                    // closed.
                    TripStatus.POSSIBLE_START -> {
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(tripConfig.value.getResumeTimeoutMillis())
                        Log.d("Removing not started trip '${currentTrip.displayId}' due to exceeding resume timeout ($seconds) seconds) or configuration mode changed", tag = LogTag.TRIP)
                        tripRepository.value.deleteTrip(tripId)
                    }
                    TripStatus.TRIP,
                    TripStatus.POSSIBLE_STOP -> {
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(tripConfig.value.getResumeTimeoutMillis())
                        Log.d("Not resuming trip '${currentTrip.displayId}' due to exceeding resume timeout ($seconds seconds) or configuration mode changed", tag = LogTag.TRIP)
                        // Locations stored during the possible stop are removed before the trip is
                        // closed.
                        if (currentTrip.status == TripStatus.POSSIBLE_STOP) {
                            locationRepository.value.removePossibleStopLocations(tripId)
                        }
                        lastLocation?.let {
                            distractionsManager.value.restore(tripId, it.timestamp)
                        }
                        val fromState = if (currentTrip.status == TripStatus.TRIP) TripState.TRIP else TripState.POSSIBLE_STOP
                        // The stop event records why the trip was closed: the mode change takes
                        // priority over the timeout.
                        val stopEvent = if (configurationModeChanged) {
                            TripEvent.CONFIGURATION_MODE_CHANGED
                        } else {
                            TripEvent.RESUME_OUT_OF_TIME
                        }
                        val transition = StateTransition(fromState, stopEvent, TripState.IDLE, now())
                        // Marks the trip FINISHED, closes it and saves an idle transition dated
                        // now, in that order.
                        tripRepository.value.updateStatus(tripId, TripStatus.FINISHED)
                        tripRepository.value.closeTrip(tripId)
                        transitionRepository.value.saveTransition(transition, tripId)
                    }
                    TripStatus.FINISHED,
                    TripStatus.INVALID -> throw StorageException.SyncFailure("Found ongoing trip with id=${currentTrip.displayId} and status=${currentTrip.status}")
                    else -> {}
                }
            }
        } catch (throwable: Throwable) {
            Log.e("Check trip resume failed", throwable = throwable, tag = LogTag.TRIP)
            cleanUp()
            connectedDevice = null
            setOngoingTrip(null)
        }
    }

    /**
     * Launches the trip resume check on the serial executor.
     */
    fun checkTripAsync() {
        // Runs on the serial executor so resume checks run one after another.
        executor.value.launch { checkTripResume() }
    }
}
