package com.telnono.drivekit.trip.tripdetector

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.battery.model.BatteryLevel
import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import com.telnono.drivekit.utils.root.RootPermissionInfo
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.executors.HandlerExecutor
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.extensions.launchAndWait
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.component.inject

class TripDetector : ListenedBy<TripDetectorListener>, ScopedKoinComponent, BatteryListener, BleManagerListener,
    AndroidAutoCallback, ConfigurationProvider, ConfigurationListener, GeofencingListener, LocationManagerListener,
    MotionListener, ActivityListener, MultidriverListener, NetworkServiceListener, WatchdogListener {

    override val configurationManager by inject<ConfigurationManager>()
    val batteryManager by inject<BatteryMonitor>()
    val bluetoothManager by inject<BluetoothConnectionManager>()
    val androidAutoManager by inject<AndroidAutoService>()
    val distractionsManager by inject<DistractionManager>()
    val drivingDetector by inject<DrivingDetector>()
    val eventDetector by inject<EventDetector>()
    val geofencingManager by inject<GeofencingManager>()
    val locationManager by inject<LocationManager2>()
    val activityRecognizer by inject<MotionActivityProvider>()
    val motionSensor by inject<MotionSensor>()
    val multiDriverManager by inject<MultiDriverManager>()
    val networkManager by inject<NetworkService>()
    val tripConfig by inject<TripConfig>()
    val offlineDetector by inject<TripOfflineDetector>()
    val originEstimator by inject<TripOriginEstimator>()
    val watchdog by inject<WatchdogManager>()

    val batteryRepository by inject<BatteryRepository>()
    val crashRepository by inject<CrashRepository>()
    val distractionRepository by inject<DistractionRepository>()
    val eventRepository by inject<EventRepository>()
    val locationRepository by inject<LocationRepository>()
    val sensorRepository by inject<MotionRepository>()
    val transitionRepository by inject<TransitionRepository>()
    val tripRepository by inject<TripRepository>()

    // Listeners
    override val listeners = SubscriptionsBag<TripDetectorListener>()

    // Locking
    val stateLock: Lock = ReentrantLock()
    val stateCondition: Condition = stateLock.newCondition()

    // Executor
    val executor: SerialExecutor by inject()

    // Machine status
    var tripState = TripDetector2()
        private set

    /**
     * Reads go through stateLock so other threads see a consistent value. Writes are only possible
     * from inside this class.
     */
    var detectorState = TripEventRecorder.IDLE
        get() = stateLock.withLock { field }
        private set

    /**
     * This getter is also locked. Callers such as onLocationManagerError read it once into a
     * local, so later checks use that snapshot.
     */
    var ongoingTrip: Trip? = null
        get() = stateLock.withLock { field }
        private set
    var accumulatedDistance: Double = 0.0

    var delayedTripTask: TimerTask? = null
    var lastAccelerationTime = Long.DISTANT_PAST
    var connectedDevice: DeviceInfo? = null
    var retryCount: Int = 0
    var tripTimerTask: TimerTask? = null
    var startWindowTask: TimerTask? = null
    var idleTimerTask: TimerTask? = null
    var tripLiveData: LiveData<Trip>? = null
    /**
     * Updates from the stored trip run on the serial executor rather than on the LiveData callback
     * thread. A null emission is ignored, so the ongoing trip is never cleared this way.
     */
    private val onTripChanged = { trip: Trip? -> executor.launch { trip?.let(::setOngoingTrip) } }

    /**
     * This is true for every state between a possible start and a possible stop. IDLE and any
     * other state count as outside a session.
     */
    val isInTripSession: Boolean
        get() = setOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP).contains(tripState.state)

    private fun awaitMainThreadSync() {
        // This blocks the caller for at most 500 ms while the sync runs on the main thread.
        HandlerExecutor.MAIN.launchAndWait(500L, TimeUnit.MILLISECONDS) { syncMainThread(this) }
    }

    // Observes the stored trip so that every update is applied to the ongoing trip
    private fun subscribeStorageObserver(tripId: Long) {
        try {
            // The observer is registered and tripLiveData is stored under the same lock, so
            // readers holding stateLock never see a registered observer without its LiveData
            // reference.
            stateLock.withLock {
                val trip = tripRepository.getTripLiveData(tripId)
                trip.observeForever(Observer(onTripChanged))
                tripLiveData = trip
            }
        } catch (e: Throwable) {
            Log.e("Failed to subscribe storage observer for trip '$tripId'", throwable = e, tag = LogTag.TRIP)
        }
    }

    // While a start is still possible, retries the Bluetooth connection until a device is connected
    fun scheduleTripStart(delay: Long) {
        // Only one delayed start check may be pending. Rescheduling cancels the previous task, so
        // repeated calls never stack retry chains.
        delayedTripTask?.cancel()
        delayedTripTask = delayedTask(delay) {
            // If the state has moved away from POSSIBLE_START by the time the task fires, the
            // retry chain ends here and nothing is rescheduled.
            if (tripState.state != TripState.POSSIBLE_START) return@delayedTask

            val connectedDevices = bluetoothManager.connectedDevices2
            val pendingDevices = bluetoothManager.pendingDevices

            // With nothing connected and nothing pending, a connection to the stored devices is
            // requested and the check runs again after btReconnectDelayMillis.
            if (connectedDevices.isEmpty() && pendingDevices.isEmpty()) {
                Log.d("Trying to connect to any trip detection enabled device", tag = LogTag.TRIP)
                bluetoothManager.connectStoredDevices()
                scheduleTripStart(delay = tripConfig.btReconnectDelayMillis)
            } else if (pendingDevices.isNotEmpty()) {
                scheduleTripStart(delay = tripConfig.btReconnectDelayMillis)
            }
        }
    }

    fun isRunning(): Boolean = detectorState == TripEventRecorder.RUNNING

    /**
     * Either a connected Bluetooth device or an automotive connection counts as a car connection.
     */
    fun hasCarConnection(): Boolean = isDeviceConnected() || isAutomotive()

    fun isIdleCountdownScheduled(): Boolean = idleTimerTask != null

    fun isTripTimerScheduled(): Boolean = tripTimerTask != null

    fun isStartWindowScheduled(): Boolean = startWindowTask != null

    fun cancelIdleCountdown() {
        // Calling this is safe when no countdown exists. The field is set to null afterwards so
        // isIdleCountdownScheduled becomes false.
        if (idleTimerTask != null) {
            Log.d("Countdown to idle timer canceled", tag = LogTag.TRIP)
            idleTimerTask?.cancel()
            idleTimerTask = null
        }
    }

    fun cancelTripTimer() {
        // Clearing the reference keeps isTripTimerScheduled in step with the cancelled task.
        tripTimerTask?.cancel()
        tripTimerTask = null
    }

    fun cancelStartWindowCountdown() {
        // The field is set to null after cancelling so isStartWindowScheduled reports false.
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
        saveBatteryInfo()
    }

    override fun onBatteryModeChanged(mode: BatteryLevel) {
        // A mode change runs the low-battery check, while the other battery callbacks only persist
        // battery info.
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
        // A car connection starts the start check from IDLE. During POSSIBLE_STOP it goes to
        // checkPossibleStart2, which can resume the trip. In other states it is ignored.
        if (tripState.state == TripState.IDLE) checkPossibleStart(TripEvent.CAR_CONNECTED)
        else if (tripState.state == TripState.POSSIBLE_STOP) checkPossibleStart2(TripEvent.CAR_CONNECTED)
    }

    override fun onCarDisconnected() {
        // Disconnection only matters during TRIP. In other states it has no effect here.
        if (tripState.state == TripState.TRIP) checkPossibleStop(TripEvent.CAR_DISCONNECTED)
    }

    /*/////////////////////////////////////////////////
    BleManagerListener
     */////////////////////////////////////////////////

    override fun onBleManagerSwitchedOffSystemService() {
        //nothing to do in this case
    }

    override fun onBleManagerCrashDownloadFailed(device: BleConnection, crashType: CrashType, throwable: Throwable) = super.onBleManagerCrashDownloadFailed(device, crashType, throwable)

    /*/////////////////////////////////////////////////
    LocationManagerListener
     */////////////////////////////////////////////////

    override fun onLocationManagerError(error: LocationError) {
        // Location errors are ignored when there is no ongoing trip, even if the state is not
        // IDLE.
        val trip = ongoingTrip ?: return //only if it exists a trip in progress...

        if (tripState.state == TripState.IDLE) {
            //nothing to do in this case
            return
        }

        // Only a denied permission or disabled location services end the session. Any other
        // LocationError returns without an event.
        val event = when(error) {
            is LocationError.PermissionDenied -> {
                if (tripState.state == TripState.POSSIBLE_START)
                    Log.e("Not starting trip ${trip.remoteIdValue} because location permission have been denied", throwable = error, tag = LogTag.TRIP)
                else
                    Log.e("Stopping trip ${trip.remoteIdValue} because location permission have been denied", throwable = error, tag = LogTag.TRIP)

                TripEvent.NO_PERMISSION
            }
            is LocationError.ServicesDisabled -> {
                if (tripState.state == TripState.POSSIBLE_START)
                    Log.e("Not starting trip ${trip.remoteIdValue} because location services have been disabled", throwable = error, tag = LogTag.TRIP)
                else
                    Log.e("Stopping trip ${trip.remoteIdValue} because location services have been disabled", throwable = error, tag = LogTag.TRIP)

                TripEvent.LOCATION_SERVICES_DISABLED
            }
            else -> return
        }

        // The same stop check handles both a possible start and a running trip. Only the log text
        // differs between the two cases.
        checkStop(event)
    }

    /*/////////////////////////////////////////////////
    MultidriverListener
     */////////////////////////////////////////////////

    override fun onMultidriverConnectionRequestAccepted(request: ConnectionRequest) {
        // An accepted multidriver request only advances a start that is still possible. Later in
        // the trip it is ignored.
        if (tripState.state == TripState.POSSIBLE_START) checkPossibleStart2(TripEvent.CONNECTION_REQUEST_ACCEPTED)
    }

    override fun onMultidriverConnectionRequestDiscarded(request: ConnectionRequest) {
        // A discarded request or lost proximity cancels only a pending start. An established trip
        // is not stopped by these events.
        if (tripState.state == TripState.POSSIBLE_START) checkStop(TripEvent.CONNECTION_REQUEST_DISCARDED)
    }

    override fun onMultidriverConnectionRequestProximityLost(request: ConnectionRequest) {
        if (tripState.state == TripState.POSSIBLE_START) checkStop(TripEvent.DEVICE_UNAVAILABLE)
    }

    /*/////////////////////////////////////////////////
    NetworkServiceListener
     */////////////////////////////////////////////////

    override fun onNetworkServiceConfigurationInvalidated(newConfiguration: NetworkConfiguration) {
        // An invalidated network configuration tears down the detector whatever the current trip
        // state.
        dispose() //dispose TripDetector resources
    }

    override fun onNetworkServiceUserActivated(userId: Long) {}

    /*/////////////////////////////////////////////////
    WatchdogListener
     */////////////////////////////////////////////////

    override fun onRootPermissionsDetected(failedChecks: List<RootPermissionInfo>) {
        // Root detection outside a trip session triggers no stop event.
        if (!isInTripSession) return

        checkStop(event = TripEvent.ROOT_PERMISSION)
    }

}
