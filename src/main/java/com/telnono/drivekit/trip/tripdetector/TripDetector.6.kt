package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.androidauto.AndroidAutoListener
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverListener
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.isBluetoothEnabled
import com.telnono.drivekit.configuration.isGeofencingEnabled
import com.telnono.drivekit.configuration.isMotionActivityEnabled
import com.telnono.drivekit.configuration.isMotionSensorEnabled
import com.telnono.drivekit.configuration.isMultiDriverEnabled
import com.telnono.drivekit.configuration.isOfflineDetectionEnabled
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.location.LocationListener
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.MotionActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.motion.sensor.MotionSensorListener
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.network.NetworkListener
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.executors.HandlerExecutor
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.fromKmhToMs
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.launchAndWait
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.component.inject
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class TripDetector :
    ListenedBy<TripDetectorListener>,
    ScopedKoinComponent,
    BatteryListener,
    BluetoothConnectionListener,
    AndroidAutoListener,
    ConfigurationProvider,
    ConfigurationListener,
    GeofencingListener,
    LocationListener,
    MotionSensorListener,
    MotionActivityListener,
    MultiDriverListener,
    NetworkListener,
    WatchdogListener {
    private val configurationManager by inject<ConfigurationManager>()
    private val batteryManager by inject<BatteryMonitor>()
    private val bluetoothManager by inject<BluetoothConnectionManager>()
    private val androidAutoManager by inject<AndroidAutoService>()
    private val tripRepository by inject<TripRepository>()
    private val geofencingManager by inject<GeofencingManager>()
    private val locationManager by inject<LocationManager2>()
    private val motionActivityProvider by inject<MotionActivityProvider>()
    private val motionSensor by inject<MotionSensor>()
    private val multiDriverManager by inject<MultiDriverManager>()
    private val networkManager by inject<NetworkService>()
    private val tripConfig by inject<TripConfig>()
    private val offlineDetector by inject<TripOfflineDetector>()
    private val originEstimator by inject<TripOriginEstimator>()
    private val watchdogManager by inject<WatchdogManager>()
    private val locationRepository by inject<LocationRepository>()
    private val motionRepository by inject<MotionRepository>()
    override val listeners: SubscriptionsBag<TripDetectorListener> = SubscriptionsBag()
    private val stateLock: Lock = ReentrantLock()
    private val stateCondition: Condition = stateLock.newCondition()
    private val executor by lazy { SerialExecutor() }
    private var stateMachine: TripDetector2 = TripDetector2()
    private var lastSeenTime: Long = 0L
    private var idleTimerTask: TimerTask? = null
    private var stopTimerTask: TimerTask? = null
    private var accumulatedDistance: Double = 0.0

    /**
     * Only an online orphan trip can end the current session, and only when its id equals the
     * current trip's remote id; a trip with no remote id yet is never stopped this way.
     */
    override fun onOrphanTripEnded(tripId: Long, type: ConnectivityState) {
        if (type != ConnectivityState.ONLINE) {
            return
        }
        if (!isInTripSession()) {
            return
        }
        val trip = currentTrip
        if (trip != null) {
            val remoteId = trip.remoteId
            if (remoteId != null && remoteId == tripId) {
                // The stop is requested through the watchdog event, so the usual stop checks still
                // decide whether the trip really ends.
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
        // Seconds are used for logging only; for example 120000 ms is shown as 120 seconds, while
        // the timer itself uses the millisecond value.
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(tripConfig.idleCountdownMillis())
        // A countdown that is already running is left alone, so new triggers do not push the idle
        // check back.
        if (hasIdleCountdown()) {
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
            delayedTask(tripConfig.idleCountdownMillis(), IdleTimerTask(timeoutSeconds, trigger, this))
    }

    fun checkPossibleStart(event: TripEvent) {
        // Runs under the state lock so the mode checks and the switch to possible start happen
        // together; other calls that take the lock are held off until the switch is done.
        stateLock.withLock {
            // Only automatic detection mode may start a trip on its own; any other mode returns
            // before the event is looked at.
            if (copyConfiguration().tripDetectionMode != TripDetectionMode.AUTOMATIC) {
                return
            }
            if (!isAutoStartEligible()) {
                return
            }
            when (event) {
                TripEvent.AUTOMOTIVE, TripEvent.CAR_CONNECTED -> switchToPossibleStart(event)
                // Speed triggers are dropped while the current motion activity is running, so high
                // speed alone does not start a trip when the user is on foot.
                TripEvent.HIGH_INTERPOLATED_SPEED, TripEvent.HIGH_INSTANT_SPEED -> {
                    val activityType = motionActivityProvider.currentActivity().activityType()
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
                // These triggers start a trip only in assisted configuration mode; in any other
                // mode they are dropped without a log line.
                TripEvent.ACCELERATION, TripEvent.DEVICE_EVENT, TripEvent.DRIVE -> {
                    if (copyConfiguration().mode != ConfigurationMode.ASSISTED) {
                        return
                    }
                    switchToPossibleStart(event)
                }
                else -> Log.e(
                    "Unhandled event '$event' in check possible start with configuration " +
                        "'${copyConfiguration().mode}'",
                    tag = LogTag.TRIP
                )
            }
        }
    }

    fun observeTripStorageOnMain(tripId: Long) {
        // Runs the observer setup on the main thread and waits at most 500 ms for it.
        HandlerExecutor.MAIN.launchAndWait(500L, TimeUnit.MILLISECONDS) { observeTripStorage(tripId) }
    }

    fun publishActivityChange(activity: MotionActivity, trip: Trip?) {
        // Listeners get copies, so they cannot change the detector's own activity or trip.
        val activityCopy = activity.copy()
        val tripCopy = trip?.copy()
        listeners.forEachListener(TripActivityUpdatedNotifier(activityCopy, tripCopy))
    }

    fun publishTripNotStarted(trip: Trip) {
        // Listeners get a copy, not the stored trip.
        val copy = trip.copy()
        listeners.forEachListener(TripNotStartedNotifier(copy))
    }

    fun publishEventDetected(event: CrashEvent, sourceDevice: DeviceInfo, trip: Trip? = null) {
        // The event, device and trip are copied before they reach listeners.
        val eventCopy = event.copy()
        val deviceCopy = sourceDevice.copy()
        val tripCopy = trip?.copy()
        listeners.forEachListener(TripCrashReceivedNotifier(eventCopy, deviceCopy, tripCopy))
    }

    fun connectBluetoothDevice(deviceInfo: DeviceInfo, callback: (() -> Unit)? = null) {
        // Sensor mode does not use Bluetooth; the call returns at once and the callback is never
        // run.
        if (copyConfiguration().mode == ConfigurationMode.SENSOR) {
            return
        }
        bluetoothManager.connect(deviceInfo, FirmwareVersionCallback(deviceInfo, callback, this))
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
        // Calling start again while the detector is running does nothing, so repeated calls never
        // subscribe this detector twice.
        stateLock.withLock {
            if (detectorState == TripDetectorState.RUNNING) {
                Log.v("Trip detector is already started", tag = LogTag.TRIP, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Starting trip detector", tag = LogTag.TRIP)
            batteryManager.subscribe(this, executor)
            androidAutoManager.subscribe(this, executor)
            androidAutoManager.start()
            configurationManager.subscribe(this, executor)
            locationManager.subscribe(this, executor)
            locationManager.start()
            networkManager.subscribe(this, executor)
            watchdogManager.subscribe(this, executor)
            // A failure to mark stored locations as processed is logged and does not stop
            // start-up.
            try {
                locationRepository.markProcessed(true)
            } catch (e: Throwable) {
                Log.e("Failed to mark processed locations", throwable = e, tag = LogTag.TRIP)
            }
            // Optional sources are subscribed only when the configuration enables them; a disabled
            // source never calls back into the detector.
            if (isBluetoothEnabled(configuration)) {
                bluetoothManager.subscribe(this, executor)
            }
            if (isGeofencingEnabled(configuration)) {
                geofencingManager.subscribe(this, executor)
                geofencingManager.start()
            }
            if (isMotionSensorEnabled(configuration)) {
                motionSensor.subscribe(this, executor)
            }
            if (isMotionActivityEnabled(configuration)) {
                motionActivityProvider.subscribe(this, executor)
                motionActivityProvider.start()
            }
            if (isMultiDriverEnabled(configuration)) {
                multiDriverManager.subscribe(this, executor)
                multiDriverManager.start()
            }
            if (isOfflineDetectionEnabled(configuration)) {
                offlineDetector.start()
            }
            originEstimator.initialize()
            // The saved trip state is restored after every listener is subscribed, so events that
            // arrive once the state is restored are not missed.
            restoreTripState()
            saveBatteryInfo()
            // The running state is set and waiting threads are woken only after every step above
            // is done, so a woken thread sees a fully started detector.
            detectorState = TripDetectorState.RUNNING
            stateCondition.signalAll()
        }
    }

    fun publishStateChange(newState: TripState, event: TripEvent) {
        listeners.forEachListener(TripStateMachineUpdatedNotifier(newState, event))
    }

    fun Trip.isEventStrongEnough(event: CrashEvent): Boolean {
        // Here the trip threshold is used with no margin.
        return event.level >= eventThreshold
    }

    fun isFeatureStrongEnough(trip: Trip, event: DetectedEvent): Boolean {
        // The margin lowers the trip threshold; for example, with a threshold of 5 and a margin of
        // 1, an event of level 4 is enough.
        return event.level >= trip.eventThreshold - tripConfig.eventThresholdMargin()
    }

    fun isSpeedAboveThreshold(previousLocation: Location, newLocation: Location): Boolean {
        // The minimum speed is converted to m/s before comparing; for example, 18 km/h becomes 5
        // m/s.
        return previousLocation.speedTo(newLocation) > tripConfig.minimumSpeedKmh().fromKmhToMs()
    }

    fun isLastSeenRecent(interval: Long): Boolean {
        // In sensor mode the last-seen time never counts as recent.
        if (copyConfiguration().mode == ConfigurationMode.SENSOR) {
            return false
        }
        // Recent means the last-seen time is not older than the given interval.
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
        // A trip id is written only in trip and possible stop states; every other state, or no
        // trip at all, is written as -1.
        val tripId = if (trip != null && state.oneOf(TripState.TRIP, TripState.POSSIBLE_STOP)) {
            trip.id().toString()
        } else {
            "-1"
        }
        // A dash stands in for the name when there is no trip or no Bluetooth name.
        val bluetoothName = trip?.bluetoothName() ?: "-"
        val latitude = location.latitude
        val longitude = location.longitude
        val altitude = location.altitude
        val horizontalAccuracy = location.horizontalAccuracy
        val verticalAccuracy = location.verticalAccuracy
        val bearing = location.bearing
        // A negative bearing is taken to mean there is no bearing.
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

    override fun onMotionsReceived(motions: List<Motion>) {
        stateLock.withLock {
            // Nothing is stored when there is no current trip or the trip has no local id yet.
            val trip = currentTrip ?: return
            val localId = trip.localId() ?: return
            // Samples older than the trip start are not stored.
            if (motions.any { it.timestamp() < trip.startTimestamp() }) {
                return
            }
            // A storage failure is logged and the samples are lost; it is not passed on to the
            // caller.
            try {
                motionRepository.save(motions, localId)
            } catch (e: Throwable) {
                Log.e(
                    "Failed to persist ${motions.size} motion samples to local storage",
                    throwable = e,
                    tag = LogTag.TRIP
                )
            }
        }
    }

    override fun onMotionActivityChanged(activity: MotionActivity) {
        // The state checks below run without the state lock; the check methods they call decide
        // under their own rules.
        try {
            val type = activity.type
            if (type == ActivityType.AUTOMOTIVE) {
                // Automotive activity confirms a pending start or stop, and from idle it may begin
                // a possible start.
                if (stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.POSSIBLE_STOP)) {
                    checkTrip(TripEvent.AUTOMOTIVE)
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
            publishActivityChange(activity, currentTrip)
        }
    }

    fun disconnectBluetoothDevice(deviceInfo: DeviceInfo, callback: (() -> Unit)? = null) {
        // Sensor mode does not use Bluetooth; the call returns at once and the callback is never
        // run.
        if (copyConfiguration().mode == ConfigurationMode.SENSOR) {
            return
        }
        bluetoothManager.disconnect(deviceInfo, BatteryLevelCallback(deviceInfo, callback, this))
    }
}
