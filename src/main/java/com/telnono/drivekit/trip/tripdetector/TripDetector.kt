package com.telnono.drivekit.trip.tripdetector

import androidx.lifecycle.LiveData
import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.model.BatteryLevel
import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.location.LocationManager
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.BatteryInfoRepository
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

/**
 * Listens to battery, bluetooth, location, motion and other changes to decide
 * when a trip starts and when it stops.
 */
class TripDetector : ListenedBy, ScopedKoinComponent, BatteryListener, BleManagerListener, AndroidAutoCallback,
    ConfigurationProvider, ConfigurationListener, GeofencingListener, LocationManagerListener, MotionListener,
    ActivityListener, MultidriverListener, NetworkServiceListener, WatchdogListener {
    val drivingDetector: Lazy<Any?> = inject()

    val tripConfig: Lazy<TripConfig> = inject()
    val watchdog: Lazy<Any?> = inject()

    val locationManager: Lazy<LocationManager> = inject()
    val activityRecognizer: Lazy<MotionActivityProvider> = inject()
    val bluetoothManager: Lazy<BluetoothConnectionManager> = inject()
    val androidAutoManager: Lazy<AndroidAutoCallback> = inject()
    val batteryManager: Lazy<BatteryMonitor> = inject()
    val multiDriverManager: Lazy<MultiDriverManager> = inject()

    val eventDetector: Lazy<Any?> = inject()

    val networkManager: Lazy<NetworkServiceListener?> = inject()

    val tripRepository: Lazy<TripRepository> = inject()
    val eventRepository: Lazy<EventRepository?> = inject()
    val transitionRepository: Lazy<TransitionRepository?> = inject()

    val crashRepository: Lazy<Any?> = inject()

    val locationRepository: Lazy<LocationRepository> = inject()
    val offlineDetector: Lazy<Any?> = inject()

    val geofencingManager: Lazy<Any?> = inject()

    val distractionsManager: Lazy<Any?> = inject()

    val motionSensor: Lazy<Any?> = inject()

    val distractionRepository: Lazy<Any?> = inject()

    val originEstimator: Lazy<Any?> = inject()

    val batteryRepository: Lazy<BatteryInfoRepository> = inject()

    var onTripChanged: ((Trip) -> Unit)? = null
    lateinit var listeners: SubscriptionsBag<TripDetectorListener>
    var ongoingTrip: Trip? = null
    var tripLiveData: LiveData<Trip?>? = null

    var countdownTask: TimerTask? = null
    var idleTimerTask: TimerTask? = null
    var possibleStartTask: TimerTask? = null
    var lastSeenTime: Long = 0L
    var connectedDevice: DeviceInfo? = null
    var attemptCount = 0
    var accumulatedDistance = 0.0
    var batteryCheckTask: TimerTask? = null

    val stateLock: Lock = ReentrantLock()
    val stateCondition: Condition = stateLock.newCondition()
    val executor: Lazy<Executor> = inject()
    lateinit var detectorState: TripEventRecorder
    lateinit var stateMachine: TripStateMachine

    fun isDeviceConnected(): Boolean {
        // In SENSOR mode no device is ever reported as connected, even if Bluetooth links exist.
        val deviceConnected = configuration.mode != ConfigurationMode.SENSOR && bluetoothManager.value.hasConnections()
        return deviceConnected
    }

    fun isWalkingOrRunning(): Boolean {
        val activity = activityRecognizer.value.fetchLatest()
        // An activity sample older than 60 seconds is treated as stale and does not count as
        // walking or running.
        return activity.type.oneOf(ActivityType.RUNNING, TripEvent.WALKING) && !activity.date.isOlderThan(60000L)
    }

    fun isAutomotive(): Boolean {
        val activity = activityRecognizer.value.fetchLatest()
        // Automotive activity counts only while it is newer than deviceReconnectTimeout.
        return activity.type == ActivityType.AUTOMOTIVE && !activity.date.isOlderThan(tripConfig.value.deviceReconnectTimeout)
    }

    fun isBatteryCharging(): Boolean {
        return batteryManager.value.chargingState().oneOf(BatteryChargeState.CHARGING, BatteryChargeState.FULL)
    }

    fun isBatteryLow(): Boolean {
        return batteryManager.value.mode() == BatteryLevel.LOW
    }

    // Whether an automatic trip can be recorded with the current configuration
    fun isAutoStartEligible(): Boolean {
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

    /**
     * Stricter than isAutoStartEligible: ASSISTED needs an active device and MULTIDRIVER needs the
     * multi-driver setup to be ready.
     */
    fun isAutoStartEligibleWithBluetooth(): Boolean {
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

    fun handlePossibleStopEvent(event: TripEvent) {
        // All start and stop decisions hold stateLock, so events from different listeners cannot
        // interleave state changes.
        stateLock.withLock {
            // Manual detection mode ignores every automatic stop event.
            if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
                return
            }

            when (event) {
                TripEvent.DEVICE_DISCONNECTED -> {
                    // SENSOR mode has no Bluetooth device, so a device disconnect or park event is
                    // ignored in that mode.
                    if (configuration.mode == ConfigurationMode.SENSOR) {
                        return
                    }
                    checkPossibleStop(event)
                    // The reconnect is attempted only if checkPossibleStop actually moved the
                    // state to POSSIBLE_STOP.
                    if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                        // as soon as device is disconnected, try to reconnect
                        val ongoingTrip = getOngoingTrip() ?: return
                        val deviceId = ongoingTrip.deviceId ?: return
                        val disconnectedDevice = bluetoothManager.value.findStoredDeviceById(deviceId)
                        if (disconnectedDevice != null) {
                            // This callback runs after the lock may have been released, so the
                            // state is read again before stopping; a successful reconnect leaves
                            // the trip in POSSIBLE_STOP.
                            bluetoothManager.value.connect(disconnectedDevice, true) { result ->
                                if (result.isFailure) {
                                    // reconnect failed
                                    if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                                        // A failed reconnect while still in POSSIBLE_STOP turns
                                        // the disconnect into a definite stop.
                                        checkStop(event)
                                    }
                                }
                            }
                        }
                    }
                }

                TripEvent.CAR_DISCONNECTED -> {
                    checkPossibleStop(event)
                }

                TripEvent.PARK -> {
                    if (configuration.mode == ConfigurationMode.SENSOR) {
                        return
                    }
                    checkPossibleStop(event)
                }

                TripEvent.WALKING -> {
                    checkPossibleStop(event)
                    // Walking shortens the wait through countdownForFastStop, but only after the
                    // state has become POSSIBLE_STOP.
                    if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                        countdownForFastStop(event)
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

    fun checkPossibleStart(event: TripEvent) {
        stateLock.withLock {
            if (configuration.tripDetectionMode != TripDetectionMode.AUTOMATIC) {
                return
            }

            // not enough configuration to switch to trip
            if (!isAutoStartEligibleWithBluetooth()) {
                return
            }

            try {
                // A start check needs an existing trip record because location samples are read
                // per trip id.
                val trip = getOngoingTrip() ?: throw StorageException.NotFound("no trip is ongoing")
                val tripId = trip.id ?: throw StorageException.InvalidArgument("missing trip identifier")

                // branches on the ordinal of the event
                when (event.ordinal) {
                    // Ordinal 2 only re-checks speed while in POSSIBLE_START; in any other state
                    // it falls through to switchToTrip below without a speed check. Fewer stored
                    // locations than minSpeedSamples leaves the state unchanged.
                    2 -> {
                        if (stateMachine.currentState == TripState.POSSIBLE_START) {
                            val requiredConsecutiveSpeeds = tripConfig.value.minSpeedSamples
                            val latestSpeedLimitedLocations = locationRepository.value.getLatestLocations(requiredConsecutiveSpeeds, tripId)
                            if (latestSpeedLimitedLocations.size < requiredConsecutiveSpeeds) {
                                return
                            }

                            val averageLatestSpeed = latestSpeedLimitedLocations.map { it.speed }.average()
                            val startSpeedThreshold = when (configuration.mode) {
                                ConfigurationMode.SENSOR -> tripConfig.value.highSpeedThreshold
                                else -> tripConfig.value.slowSpeedLimit
                            }

                            // A NaN average, for example from missing speeds, is treated as too
                            // slow. The threshold is in km/h and is converted to m/s before the
                            // comparison.
                            if (averageLatestSpeed.isNaN() || averageLatestSpeed < startSpeedThreshold.fromKmhToMs()) {
                                // no trip start condition
                                return
                            }

                            val message = "Starting trip ${trip.remoteId} due to '$event' because average speed of last $requiredConsecutiveSpeeds locations is ${averageLatestSpeed.fromMsToKmh()} >= $startSpeedThreshold km/h"
                            Log.d(message, tag = LogTag.TRIP)
                        }
                    }

                    4 -> {
                        if (stateMachine.currentState != TripState.POSSIBLE_STOP) {
                            return
                        }
                    }

                    // Ordinals 0 and 17 resume a trip only from POSSIBLE_STOP and never in SENSOR
                    // mode; otherwise control falls through to switchToTrip.
                    0, 17 -> {
                        if (configuration.mode == ConfigurationMode.SENSOR || stateMachine.currentState != TripState.POSSIBLE_STOP) {
                            return
                        }
                    }

                    7 -> {
                        if (configuration.mode != ConfigurationMode.MULTIDRIVER) {
                            return
                        }
                    }

                    // Ordinal 12 resumes only when the stop was entered because of
                    // DEVICE_DISCONNECTED, so a reconnect cannot cancel a stop caused by parking,
                    // walking or a car disconnect.
                    12 -> {
                        if (configuration.mode == ConfigurationMode.SENSOR ||
                            stateMachine.currentState != TripState.POSSIBLE_STOP ||
                            stateMachine.lastEvent != TripEvent.DEVICE_DISCONNECTED) {
                            return
                        }
                    }

                    // Ordinal 20 decides from speed windows alone and always returns inside this
                    // branch, so it never reaches the switchToTrip call at the end of the try
                    // block.
                    20 -> {
                        val locations: Iterable<Location> = when (stateMachine.currentState) {
                            TripState.POSSIBLE_STOP -> locationRepository.value.getLocationsForStop(tripId)
                            else -> locationRepository.value.getLocationsForStart(tripId)
                        }

                        // Locations with negative bearing are left out, and dropped() is given the
                        // rule that a gap longer than parkingTimeoutMillis separates consecutive
                        // samples.
                        val speeds = locations
                            .filter { it.bearing >= 0 }
                            .dropped { previous, next -> next.timestamp - previous.timestamp > tripConfig.value.parkingTimeoutMillis }
                            .map { it.speed }
                        // With batchSize 3 and speeds [a,b,c,d,e], sliding windows are formed over
                        // the speeds; fewer windows than minPositionsCount means too little data
                        // to decide yet.
                        val slidingSpeedWindows = speeds.windows(tripConfig.value.batchSize, true)
                        if (slidingSpeedWindows.size < tripConfig.value.minPositionsCount) {
                            // more speed estimations are needed
                            return
                        }

                        // Resuming an existing trip uses the lower slowSpeedLimit, while a fresh
                        // start needs highSpeedThreshold, so a slow crawl cannot create a new trip
                        // but can keep one going.
                        val tripStartSpeedThreshold = if (isTripInProgress()) tripConfig.value.slowSpeedLimit else tripConfig.value.highSpeedThreshold
                        // the first window is not counted
                        val numSignificantWindows = slidingSpeedWindows.drop(1).count { window ->
                            val averageSpeed = window.average()
                            !averageSpeed.isNaN() && averageSpeed >= tripStartSpeedThreshold.fromKmhToMs()
                        }

                        // Enough windows at or above the threshold either starts the trip from
                        // POSSIBLE_START or returns from POSSIBLE_STOP to TRIP, unless
                        // shouldStayInPossibleStop() holds; any other state leaves things
                        // unchanged.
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
                            if (stateMachine.currentState == TripState.POSSIBLE_STOP && !shouldStayInPossibleStop()) {
                                val message = "Switching trip ${trip.remoteId} back to '${TripState.TRIP}' due to '$event' " +
                                        "because average speed of at least ${tripConfig.value.minPositionsCount} speed windows out of ${slidingSpeedWindows.size} " +
                                        "is >= $tripStartSpeedThreshold km/h"
                                Log.d(message, tag = LogTag.TRIP)
                                switchToTrip(event)
                                return
                            }
                            return
                        }

                        // Too few fast windows in POSSIBLE_START: once speeds.size reaches the
                        // attempt limit, the start is abandoned with START_FAILURE.
                        if (stateMachine.currentState == TripState.POSSIBLE_START) {
                            val maxSpeedWindowsToCheckStart =
                                    if (isTripInProgress()) tripConfig.value.startAttemptLimitWhenInTrip
                                    else tripConfig.value.headingThresholdDegrees

                            // The attempt limit is compared with the count of speed samples, not
                            // with the count of windows.
                            if (speeds.size >= maxSpeedWindowsToCheckStart) {
                                val speedCheckInterval = tripConfig.value.speedCheckInterval
                                // A recent signal from a connected device within
                                // speedCheckInterval postpones START_FAILURE, so a slow start with
                                // the device present is retried on later events.
                                if (isDeviceConnected() && isSensorDataFresh(speedCheckInterval)) {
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

                // Reached only by the event branches that did not return, namely 2, 4, 0, 17, 7
                // and 12 when their conditions hold.
                switchToTrip(event)
            } catch (t: Throwable) {
                Log.e("Check start due to event '$event' failed", throwable = t, tag = LogTag.TRIP)
            }
        }
    }

    fun checkBatteryLow() {
        // only while a trip is being detected or recorded
        if (batteryManager.value.mode() == BatteryLevel.LOW && stateMachine.currentState.oneOf(
                TripState.POSSIBLE_START,
                TripState.TRIP,
                TripState.POSSIBLE_STOP
            )
        ) {
            checkStop(TripEvent.BATTERY_LOW)
        }
    }

    fun saveBatteryInfo() {
        // Battery snapshots are stored only during a trip session and only for a trip that has an
        // id.
        if (!isInTripSession()) {
            return
        }

        getOngoingTrip()?.let { ongoingTrip ->
            // save battery information
            val id =ongoingTrip.id
            id?.let { tripId ->
                try {
                    batteryRepository.value.save(
                        BatteryInfo(
                            batteryManager.value.chargingState(),
                            batteryManager.value.batteryLevel(),
                            batteryManager.value.batteryCapacity(),
                            batteryManager.value.isPowerSaveMode(),
                            now()
                        ), tripId
                    )
                } catch (t: Throwable) {
                    Log.w("Failed to save battery information for trip '${ongoingTrip.remoteId}'", throwable = t, tag = LogTag.TRIP)
                }
            }
        }
    }

}
