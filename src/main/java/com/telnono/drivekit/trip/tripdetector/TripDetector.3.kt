package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.androidauto.AndroidAutoListener
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryManager
import com.telnono.drivekit.bluetooth.connection.BluetoothConnection
import com.telnono.drivekit.bluetooth.manager.BluetoothManager
import com.telnono.drivekit.bluetooth.manager.BluetoothManagerListener
import com.telnono.drivekit.bluetooth.model.BluetoothException
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverListener
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.common.generateRemoteId
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.isEventDetectionEnabled
import com.telnono.drivekit.configuration.isMotionSensorEnabled
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitComponent
import com.telnono.drivekit.di.DriveKitKoin
import com.telnono.drivekit.distractions.manager.DistractionsManager
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.model.Acceleration
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.location.LocationListener
import com.telnono.drivekit.location.LocationManager
import com.telnono.drivekit.location.model.LocationMode
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.sensor.MotionSensorListener
import com.telnono.drivekit.motion.sensor.MotionSensorManager
import com.telnono.drivekit.network.NetworkListener
import com.telnono.drivekit.network.implementation.ngp.model.NgpRecordType
import com.telnono.drivekit.network.implementation.ngp.model.toNgpMode
import com.telnono.drivekit.service.DriveKitService
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.common.TripDetectionConfig
import com.telnono.drivekit.trip.extensions.isIncompatible
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.model.toTripMode
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.observers.ListenedBy
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.Lazy
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import org.koin.core.component.inject
import org.koin.core.scope.Scope

class TripDetector : ListenedBy, DriveKitComponent, BatteryListener,
    BluetoothManagerListener, AndroidAutoListener,
    ConfigurationProvider, ConfigurationListener,
    GeofencingListener, LocationListener,
    MotionSensorListener, ActivityListener,
    MultiDriverListener, NetworkListener,
    WatchdogListener {

    var idleTimerTask: TimerTask? = null

    var possibleStartTask: TimerTask? = null

    var accumulatedDistance = 0.0

    var attemptCount = 0

    val batteryManager: Lazy<BatteryManager> = inject()
    val bluetoothManager: Lazy<BluetoothManager> = inject()
    val distractionsManager: Lazy<DistractionsManager> = inject()
    val drivingDetector: Lazy<DrivingDetector> = inject()
    val eventDetector: Lazy<EventDetector> = inject()
    val locationManager: Lazy<LocationManager> = inject()
    val motionSensor: Lazy<MotionSensorManager> = inject()
    val multiDriverManager: Lazy<MultiDriverManager> = inject()
    val tripConfig: Lazy<TripDetectionConfig> = inject()
    val locationRepository: Lazy<LocationRepository> = inject()
    val motionRepository: Lazy<MotionRepository> = inject()
    val transitionRepository: Lazy<TransitionRepository> = inject()
    val tripRepository: Lazy<TripRepository> = inject()

    val stateLock: Lock = ReentrantLock()

    val executor: Lazy<SerialExecutor> = inject()

    lateinit var stateMachine: TripStateMachine

    var lastAccelerationTime = 0L

    fun switchToPossibleStart(event: TripEvent) {
        // All state switches share this lock, so transitions and their persistence never
        // interleave.
        stateLock.withLock {
            try {
                if (event == TripEvent.RESUME) {
                    val trip = ongoingTrip ?:
                        throw StorageException.ReadFailure("no trip is ongoing")
                    val tripId = requireNotNull(trip.id) {
                        throw StorageException.MissingIdentifier("missing trip identifier")
                    }

                    // The transition is taken before the trip row exists, so a state machine
                    // rejection throws before anything is persisted.
                    val transition = stateMachine.transitionTo(TripState.POSSIBLE_START, event)
                    transitionRepository.value.insertTransition(transition, tripId)
                } else {
                    // only assisted mode looks up the connected trip detection device
                    val assisted = currentConfiguration.mode == ConfigurationMode.ASSISTED
                    val device: DeviceInfo? = if (assisted) bluetoothManager.value.tripDetectionDevice() else null
                    if (assisted && device == null) {
                        // An assisted start with no trip detection device still goes on to create
                        // the trip; the orphan handling here does not abort the switch unless it
                        // throws.
                        onOrphanTimeout()
                    }
                    val transition = stateMachine.transitionTo(TripState.POSSIBLE_START, event)
                    val trip = tripRepository.value.insertTrip(
                        Trip(
                            deviceId = device?.id,
                            startTime = now(),
                            connectivityState = ConnectivityState.ONLINE,
                            mode = currentConfiguration.mode.toTripMode(),
                            status = TripStatus.POSSIBLE_START,
                        )
                    )
                    val tripId = requireNotNull(trip.id) {
                        throw StorageException.MissingIdentifier("missing trip identifier")
                    }
                    transitionRepository.value.insertTransition(transition, tripId)
                    // Set only after both inserts succeed. The catch block reads this field to
                    // delete the trip, so an earlier failure leaves the freshly inserted row
                    // behind.
                    ongoingTrip = trip

                    if (device != null) {
                        connectBluetoothDefaults(device) {
                            fetchDeviceDetails(device)
                        }
                    }

                    scheduleRecheck(tripId)
                }
                // These run on both the resume and the new trip paths, after persistence
                // succeeded.
                cancelStopCountdown()
                cancelGpsCountdown()
                locationManager.value.setMode(LocationMode.FAST)
                // activate algorithms
                drivingDetector.value.start()
                if (isMotionSensorEnabled()) motionSensor.value.start()
                if (isEventDetectionEnabled()) eventDetector.value.start()
                startPossibleStartCountdown()
                saveBatteryInfo()
                // communication
                DriveKitService.sendAction("ACTION.POSSIBLE_START")
                publishStateChange(TripState.POSSIBLE_START, event)
            } catch (e: Throwable) {
                Log.e(
                    text = "Switch to '${TripState.POSSIBLE_START}' due to event '$event' failed",
                    throwable = e,
                    tag = LogTag.TRIP,
                )
                val tripId = ongoingTrip?.id
                // A resumed trip predates this call and must never be deleted on failure; only a
                // trip created by this switch is rolled back. Deletion errors are swallowed so the
                // rest of the cleanup still runs.
                if (tripId != null && event != TripEvent.RESUME) {
                    runCatching { tripRepository.value.deleteTrip(tripId) }
                }
                cancelStopCountdown()
                cancelGpsCountdown()
                cancelIdleCountdown()
                cancelStartWindowCountdown()
                locationManager.value.setMode(LocationMode.SLOW)
                // deactivate algorithms
                drivingDetector.value.stop()
                motionSensor.value.stop()
                // Failure returns everything to an idle baseline: timers cancelled, slow location,
                // detectors stopped and the state machine reset, so no half-started trip keeps
                // sensors running.
                stateMachine.reset()
                ongoingTrip = null
            }
        }
    }

    fun startPossibleStartCountdown() {
        val timeout = when (currentConfiguration.mode) {
            ConfigurationMode.SENSOR -> tripConfig.value.sensorStartWindowTimeout()
            else -> tripConfig.value.startWindowTimeout()
        }
        // Used only for logging; the task is scheduled with the millisecond value. For example,
        // 180000 ms logs as 180 seconds.
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(timeout)
        // A window that is already counting is kept, not restarted, so repeated start events do
        // not extend it.
        if (startWindowCountdownRunning.not()) {
            Log.d(text = "Starting countdown of $timeoutSeconds seconds to cancel '${TripState.POSSIBLE_START}' window...", tag = LogTag.TRIP)
            possibleStartTask = delayedTask(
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
        stateLock.withLock {
            try {
                val trip = ongoingTrip ?:
                    throw StorageException.ReadFailure("no trip is ongoing")
                val tripId = requireNotNull(trip.id) {
                    throw StorageException.MissingIdentifier("missing trip identifier")
                }
                val transition = stateMachine.transitionTo(TripState.POSSIBLE_STOP, event)
                transitionRepository.value.insertTransition(transition, tripId)
                locationManager.value.setMode(LocationMode.FAST)
                // activate algorithms
                drivingDetector.value.start()
                if (isMotionSensorEnabled()) motionSensor.value.start()
                if (isEventDetectionEnabled()) eventDetector.value.start()
                // The status is persisted after the detectors start, so a failure in starting them
                // leaves the stored status at its previous value.
                tripRepository.value.updateStatus(tripId, TripStatus.POSSIBLE_STOP)
                cancelGpsCountdown()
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

    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    override val scope: Scope
        get() = DriveKitKoin.scope

    fun switchToTrip(event: TripEvent) {
        stateLock.withLock {
            try {
                val trip = ongoingTrip ?:
                    throw StorageException.ReadFailure("no trip is ongoing")
                val tripId = requireNotNull(trip.id) {
                    throw StorageException.MissingIdentifier("missing trip identifier")
                }
                // coming from a possible start outside sensor mode, a connected device is required
                val device: DeviceInfo? = if (currentConfiguration.mode != ConfigurationMode.SENSOR &&
                    stateMachine.currentState == TripState.POSSIBLE_START
                ) {
                    // A device already recorded on the trip takes priority; otherwise, in
                    // multidriver mode, the MDMT device is used, and in other modes the trip
                    // detection device.
                    val deviceId = trip.deviceId
                    if (deviceId != null) {
                        bluetoothManager.value.findConnection(deviceId)?.device
                            ?: throw BluetoothException.NotConnected("device with id $deviceId is not connected anymore")
                    } else if (currentConfiguration.mode == ConfigurationMode.MULTIDRIVER) {
                        multiDriverManager.value.connectedDevice()
                            ?: throw BluetoothException.NotConnected("no MDMT enabled device is connected")
                    } else {
                        bluetoothManager.value.tripDetectionDevice()
                            ?: throw BluetoothException.NotConnected("no trip detection enabled device is connected")
                    }
                } else {
                    null
                }
                val transition = stateMachine.transitionTo(TripState.TRIP, event)
                transitionRepository.value.insertTransition(transition, tripId)
                locationManager.value.setMode(LocationMode.FAST)
                // activate algorithms
                drivingDetector.value.start()
                if (isMotionSensorEnabled()) motionSensor.value.start()
                if (isEventDetectionEnabled()) eventDetector.value.start()
                if (device != null) {
                    tripRepository.value.updateDeviceId(tripId, device.id)
                    // Defaults and details are fetched only once per trip; a trip that already has
                    // them keeps the stored values.
                    if (trip.bluetoothDefaults == null) {
                        connectBluetoothDefaults(device)
                    }
                    if (trip.deviceDetails == null) {
                        fetchDeviceDetails(device)
                    }
                }
                locationRepository.value.updateTracking(tripId, true)
                // Manual starts, resumes and returns from possible stop keep their start time.
                // Otherwise the start is moved back to the first recorded location, and the remote
                // id is regenerated from that same time so the two agree.
                if (!event.oneOf(TripEvent.MANUAL, TripEvent.RESUME) && transition.from != TripState.POSSIBLE_STOP) {
                    val firstLocationTime = tripRepository.value.findFirstLocationTime(tripId)
                    if (firstLocationTime != null) {
                        val ngpMode = trip.mode.toNgpMode()
                        val remoteId = generateRemoteId(firstLocationTime, NgpRecordType.TRIP, ngpMode)
                        tripRepository.value.updateStartTime(tripId, firstLocationTime)
                        tripRepository.value.updateRemoteId(tripId, remoteId)
                    }
                }
                tripRepository.value.updateStatus(tripId, TripStatus.TRIP)
                cancelStopCountdown()
                cancelGpsCountdown()
                cancelIdleCountdown()
                saveBatteryInfo()
                // communication
                DriveKitService.sendAction("ACTION.TRIP")
                publishStateChange(TripState.TRIP, event)

                // Trip started is announced only on the first promotion out of possible start, not
                // when coming back from possible stop.
                if (transition.from == TripState.POSSIBLE_START) {
                    // Prefers the re-read row, which carries the updated start time, device and
                    // remote id, and falls back to the in-memory copy if the read fails.
                    val updatedTrip = runCatching { tripRepository.value.findTrip(tripId) }.getOrNull()
                    if (updatedTrip != null) {
                        publishTripStarted(updatedTrip)
                    } else {
                        publishTripStarted(trip)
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
        stateLock.withLock {
            try {
                val trip = ongoingTrip ?:
                    throw StorageException.ReadFailure("no trip is ongoing")
                val tripId = requireNotNull(trip.id) {
                    throw StorageException.MissingIdentifier("missing trip identifier")
                }
                val transition = stateMachine.transitionTo(TripState.IDLE, event)
                transitionRepository.value.insertTransition(transition, tripId)

                // An incompatible transition marks the trip INVALID and leaves its current segment
                // open.
                val invalid = transition.isIncompatible

                if (invalid.not()) {
                    locationRepository.value.closeCurrentSegment(tripId)
                }
                // A manual stop ends at the current time; any other event ends at the last
                // recorded point, so trailing idle time is excluded.
                when (event) {
                    TripEvent.MANUAL -> tripRepository.value.updateEndTime(tripId, now())
                    else -> tripRepository.value.updateEndTimeWithLastPointDate(tripId)
                }
                distractionsManager.value.resume()
                // deactivate algorithms
                drivingDetector.value.stop()
                motionSensor.value.stop()
                val status = if (invalid) TripStatus.INVALID else TripStatus.FINISHED
                tripRepository.value.updateStatus(tripId, status)
                // Re-read so the distance and status written above are reflected; falls back to
                // the stale copy if the row is gone.
                val updatedTrip = tripRepository.value.findTrip(tripId) ?: trip
                updatedTrip.distance?.let { distance ->
                    motionRepository.value.insertDistance(tripId, distance)
                }

                when (transition.from) {
                    // A start that never became a trip keeps fast location for 10000 ms more
                    // instead of dropping to slow mode right away.
                    TripState.POSSIBLE_START -> startGpsCountdown(10000L)
                    else -> {
                        locationManager.value.setMode(LocationMode.SLOW)
                        cancelGpsCountdown()
                    }
                }
                cancelStopCountdown()
                cancelIdleCountdown()
                saveBatteryInfo()
                // communication
                publishStateChange(TripState.IDLE, event)

                // An aborted possible start is reported as activity only; finished trips get a
                // summary and a stop check.
                when (transition.from) {
                    TripState.POSSIBLE_START -> {
                        publishTripActivity(updatedTrip)
                    }
                    else -> {
                        logTripSummary(updatedTrip)
                        checkStop(updatedTrip)
                    }
                }
                // These resets come last, so a throw earlier leaves them undone unless the state
                // machine already reached IDLE, which the catch block checks.
                cancelStartWindowCountdown()
                attemptCount = 0
                ongoingTrip = null
            } catch (e: Throwable) {
                Log.e(
                    text = "Switch to '${TripState.IDLE}' due to event '$event' failed",
                    throwable = e,
                    tag = LogTag.TRIP,
                )
                // Clears the trip only if the transition itself took effect; a failure before it
                // keeps the trip ongoing so the switch can be retried.
                if (stateMachine.currentState == TripState.IDLE) {
                    cancelStartWindowCountdown()
                    attemptCount = 0
                    ongoingTrip = null
                }
            }
        }
    }

    fun launchOnExecutor() {
        // Runs on the serial executor, so pending state checks are serialized with other work
        // queued there.
        executor.value.launch { checkPendingState() }
    }

    override fun onBleManagerAccelerationReceived(
        connection: BluetoothConnection,
        acceleration: Acceleration
    ) {
        // Virtual connections never count toward start or resume detection.
        if (connection.isVirtual) return

        val squaredFrontAcceleration = acceleration.front.pow(2)
        val squaredSideAcceleration = acceleration.side.pow(2)

        val squaredAcceleration = squaredSideAcceleration + squaredFrontAcceleration

        val resultantForce = sqrt(squaredAcceleration)
        // Compares the planar magnitude sqrt(front² + side²) with the last magnitude that crossed
        // the threshold, not with the previous sample. For example, a previous stored value of 100
        // and a new reading of front 60, side 80 give 100, so the difference is 0 and nothing
        // fires. Drift smaller than the threshold therefore never triggers.
        val forceDifference = abs(resultantForce - accumulatedDistance)
        if (forceDifference >= tripConfig.value.accelerationThreshold()) {
            lastAccelerationTime = now()
            // Replaced only when the threshold is crossed, so this holds the reference magnitude
            // for the next comparison even though it is named as a distance.
            accumulatedDistance = resultantForce

            if (stateMachine.currentState == TripState.IDLE) {
                Log.v(text = "Delta module ${connection.device}: $forceDifference mG", tag = LogTag.TRIP)
                checkPossibleStart(TripEvent.ACCELERATION)
            } else {
                if (stateMachine.currentState == TripState.POSSIBLE_STOP) {
                    val moduleId = connection.device.id
                    // While in possible stop, only the module bound to the ongoing trip can resume
                    // it; another nearby device's acceleration is ignored. A null trip or null
                    // deviceId on the trip never matches a real id.
                    if (moduleId == ongoingTrip?.deviceId) {
                        Log.v(text = "Delta module ${connection.device}: $forceDifference mG", tag = LogTag.TRIP)
                        checkTripResume(TripEvent.ACCELERATION)
                    }
                }
            }
        }
    }
}
