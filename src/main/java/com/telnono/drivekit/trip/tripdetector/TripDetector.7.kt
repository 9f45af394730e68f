package com.telnono.drivekit.trip.tripdetector

import androidx.lifecycle.LiveData
import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.extensions.batteryUsedPercent
import com.telnono.drivekit.extensions.consumptionRate
import com.telnono.drivekit.extensions.formatDuration
import com.telnono.drivekit.extensions.isMostlyCharging
import com.telnono.drivekit.extensions.isMostlyUnplugged
import com.telnono.drivekit.extensions.locationDistanceKm
import com.telnono.drivekit.extensions.stopCount
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.service.DriveKitService
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripEventType
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.extensions.fromMsToKmh
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.Lazy
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.milliseconds

internal class TripDetector : ListenedBy<TripDetectorListener>, ScopedKoinComponent,
    BatteryListener,
    BleManagerListener,
    AndroidAutoCallback,
    ConfigurationProvider,
    ConfigurationListener,
    GeofencingListener,
    LocationManagerListener,
    MotionListener,
    ActivityListener,
    MultidriverListener,
    NetworkServiceListener,
    WatchdogListener {

    /**
     * Writes go through stateLock. Reads do not take the lock, so any check-then-act on this state
     * must run inside stateLock.withLock, as the manual trip methods and stop() do.
     */
    internal var detectorState: TripEventRecorder = TripEventRecorder.IDLE
        set(value) {
            stateLock.withLock { field = value }
        }

    /**
     * Listeners get a copy, so changes to the trip made after publishing do not reach them, and
     * changes a listener makes to its copy do not reach the detector.
     */
    internal fun publishTripStopped(trip: Trip) {
        val snapshot = trip.copy()
        listeners.forEachListener { it.tripStopped(snapshot) }
    }

    internal lateinit var configurationManager: Lazy<ConfigurationManager>
    internal lateinit var watchdog: Lazy<WatchdogManager>
    internal lateinit var batteryManager: Lazy<BatteryMonitor>
    internal lateinit var bluetoothManager: Lazy<BluetoothConnectionManager>
    internal lateinit var androidAutoManager: Lazy<AndroidAutoService>
    internal lateinit var geofencingManager: Lazy<GeofencingManager>
    internal lateinit var motionSensor: Lazy<MotionSensor>
    internal lateinit var eventDetector: Lazy<EventDetector>
    internal lateinit var activityRecognizer: Lazy<MotionActivityProvider>
    internal lateinit var offlineDetector: Lazy<TripOfflineDetector>
    internal lateinit var locationManager: Lazy<LocationManager2>
    internal lateinit var multiDriverManager: Lazy<MultiDriverManager>
    internal lateinit var drivingDetector: Lazy<DrivingDetector>

    internal lateinit var originEstimator: Lazy<TripOriginEstimator>
    internal lateinit var tripRepository: Lazy<TripRepository>
    internal lateinit var batteryRepository: Lazy<BatteryRepository>
    internal lateinit var transitionRepository: Lazy<TransitionRepository>
    internal lateinit var locationRepository: Lazy<LocationRepository>
    internal lateinit var eventRepository: Lazy<EventRepository>
    internal lateinit var crashRepository: Lazy<CrashRepository>
    internal lateinit var distractionRepository: Lazy<DistractionRepository>
    internal lateinit var networkManager: Lazy<NetworkService>

    // State
    internal var lastAccelerationTime = 0L
    internal var tripLiveData: LiveData<Trip>? = null
    internal var batteryCheckTask: TimerTask? = null
    internal lateinit var onTripChanged: (Trip) -> Unit
    internal lateinit var stateMachine: TripDetector2
    internal lateinit var stateLock: Lock
    internal lateinit var stateCondition: Condition
    internal var connectedDevice: DeviceInfo? = null
    internal var countdownTask: TimerTask? = null
    internal lateinit var listeners: SubscriptionsBag<TripDetectorListener>

    /**
     * At most one countdown runs at a time. A second call while one is pending is ignored and does
     * not restart the timer. A burst that overlaps a running countdown therefore still ends when
     * the first countdown ends.
     */
    internal fun startGpsCountdown(reductionDelay: Long) {
        // The conversion truncates, so 1500 ms is logged as 1 second. The task itself still gets
        // the full millisecond delay.
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(reductionDelay)
        if (hasStopCountdown()) {
            Log.v("Not starting countdown of $timeoutSeconds seconds to reduce GPS frequency because it's already running", tag = LogTag.TRIP, target = LogTarget.LOCAL)
        } else {
            Log.d("Starting countdown of $timeoutSeconds seconds to reduce GPS frequency...", tag = LogTag.TRIP)
            countdownTask = delayedTask(reductionDelay, GpsFrequencyReducerTask(timeoutSeconds, this))
        }
    }

    /**
     * Removal passes a new ObserverFunctionAdapter wrapping the same onTripChanged. It only finds
     * the registered observer if the adapter compares equal by the wrapped function. Does nothing
     * when no LiveData is attached.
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
        // Raises the location frequency before arming the countdown, so the countdown that lowers
        // it is always scheduled after the increase.
        locationManager.value.applyFrequency(LocationFrequency.FAST)
        startGpsCountdown(delayMillis)
        DriveKitService.sendAction("ACTION.GPS_BURST")
    }

    /**
     * Does nothing when no device is remembered. Attempts are counted from 0, and the check uses
     * `>`, so up to maxAttempts + 1 tries can run, for example 0..3 when maxAttempts is 3.
     */
    internal fun scheduleConnect(attempt: Int = 0, maxAttempts: Int, delayMillis: Long = 1000) {
        connectedDevice?.let { device ->
            if (attempt > maxAttempts) return
            // Any earlier scheduled attempt is cancelled, so only the latest attempt stays
            // pending.
            batteryCheckTask?.cancel()
            batteryCheckTask = delayedTask(delayMillis) {
                val connectedDevices = bluetoothManager.value.getConnectedDevices2()
                val pendingDevices = bluetoothManager.value.getPendingDevices()
                // A device that is already connected ends the retry chain. A device that is still
                // pending is checked again with the attempt count raised by one.
                if (connectedDevices.contains(device) || pendingDevices.contains(device)) {
                    // Device is already connected or pending: retry later only while pending
                    if (pendingDevices.contains(device)) {
                        forwardSampleWindow(this@TripDetector, attempt + 1, maxAttempts, getTripCommon().getSampleWindowMillis())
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
        // The checks and the state switches run under one lock, so the detector cannot be stopped
        // or change trip state between the check and the switch.
        stateLock.withLock {
            if (detectorState != TripEventRecorder.RUNNING) {
                Log.e("Cannot start manual trip recording because trip detector is not running", tag = LogTag.TRIP, target = LogTarget.LOCAL)
                return
            }
            if (copyConfiguration().tripDetectionMode != TripDetectionMode.MANUAL) {
                Log.w("Cannot start manual trip recording because trip detection mode is '${copyConfiguration().tripDetectionMode}'", tag = LogTag.TRIP)
                return
            }
            val state = stateMachine.currentState()
            // A trip can only start from IDLE or POSSIBLE_START. Any other state means a trip is
            // already being recorded and is left untouched.
            val canStart = state.oneOf(TripState.IDLE, TripState.POSSIBLE_START)
            if (!canStart) {
                Log.w("Cannot start manual trip recording because it's already ongoing", tag = LogTag.TRIP)
                return
            }
            val event = TripEventType.MANUAL
            // Move to possible start first when idle
            if (stateMachine.currentState() == TripState.IDLE) {
                switchToPossibleStart(event)
            }
            // Finish start
            switchToTrip(event)
        }
    }

    fun stopManualTrip() {
        stateLock.withLock {
            if (detectorState != TripEventRecorder.RUNNING) {
                Log.e("Cannot stop manual trip recording because trip detector is not running", tag = LogTag.TRIP)
                return
            }
            if (copyConfiguration().tripDetectionMode != TripDetectionMode.MANUAL) {
                Log.w("Cannot stop manual trip recording because trip detection mode is '${copyConfiguration().tripDetectionMode})'", tag = LogTag.TRIP)
                return
            }
            // POSSIBLE_START is included, so a start that has not finished can also be cancelled
            // back to idle.
            if (!stateMachine.currentState().oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) {
                Log.w("Cannot stop manual trip recording because it's not ongoing", tag = LogTag.TRIP)
                return
            }
            switchToIdle(TripEventType.MANUAL)
        }
    }

    fun stop() {
        stateLock.withLock {
            // This makes stop() idempotent. Both dispose() and repeated callers may call it.
            if (detectorState == TripEventRecorder.IDLE) {
                Log.v("Trip detector is already stopped", tag = LogTag.TRIP, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Stopping trip detector", tag = LogTag.TRIP)

            // Stop receiving events
            batteryManager.value.unsubscribe(this)
            bluetoothManager.value.unsubscribe(this)
            androidAutoManager.value.unsubscribe(this)
            androidAutoManager.value.stop()
            configurationManager.value.unsubscribe(this)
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

            // Pending work is drained before the timers are cancelled and the trip state is
            // changed, so no queued callback runs against a half-stopped detector.
            awaitMainThreadSync()
            cancelIdleCountdown()
            cancelStopCountdown()
            cancelStartWindowCountdown()

            // An open trip is closed with SHUTDOWN, so it is finished and recorded rather than
            // left open.
            if (isInTripSession()) {
                switchToIdle(TripEventType.SHUTDOWN)
            }

            detectorState = TripEventRecorder.IDLE
            // Wakes any thread waiting on stateCondition for the detector to reach IDLE.
            stateCondition.signalAll()
        }
    }

    fun dispose() {
        stop()
        Log.i("Disposing trip detector", tag = LogTag.TRIP)
        // Each close is wrapped on its own, so one failing repository does not keep the others
        // from closing.
        runCatching { tripRepository.value.close() }
        runCatching { eventRepository.value.close() }
        runCatching { crashRepository.value.close() }
    }

    internal fun logTripSummary(trip: Trip) {
        // The summary is only logged. Any failure, including a missing id, is caught and logged,
        // so it never reaches the caller.
        try {
            val tripId = trip.idValue ?: throw StorageException.ReadFailure("missing trip identifier")
            val batteryInfo = batteryRepository.value.getBatteryInfos(tripId)
            val transitions = transitionRepository.value.getTransitions(tripId)
            val locations = locationRepository.value.getLocations(tripId)
            val title = "Performed '${transitions.size}' transitions on trip '${trip.remoteIdValue}'"
            var summary = "$title:\n"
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

            // With no locations, average() returns NaN, and the log shows NaN km/h. Max speed
            // falls back to 0.0 instead.
            val averageSpeed = locations.map { it.speed }.average().fromMsToKmh()
            summary += "\nAverage speed: ${String.format("%.2f", averageSpeed)} km/h"

            val maxSpeed = locations.maxOfOrNull { it.speed }?.toDouble() ?: 0.0
            summary += "\nMax speed: ${String.format("%.2f", maxSpeed.fromMsToKmh())} km/h"

            summary += "\nNumber of stops: ${locations.stopCount()}"
            summary += "\nTotal distance: ${String.format("%.2f", locations.locationDistanceKm())} km"
            summary += "\nTotal events: ${eventRepository.value.countEvents(tripId)}"
            summary += "\nTotal crashes: ${crashRepository.value.countCrashes(tripId)}"
            summary += "\nTotal distractions: ${distractionRepository.value.countDistractions(tripId)}"

            // A trip that has not ended is measured up to now. For example, a start 90 000 ms ago
            // gives 90 000 ms.
            val durationMillis = (trip.endTimeValue ?: now()) - trip.startTimeValue
            summary += "\nDuration: ${durationMillis.milliseconds.formatDuration()}"

            summary += when {
                batteryInfo.isMostlyUnplugged() -> {
                    var message = "\nBattery state: draining"
                    // The total drain is treated as a fraction. For example, 0.125 prints as 12%,
                    // because toInt truncates.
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
