/*
 * Coordinates offering one multidriver-capable Bluetooth device to connect to while a trip may be
 * starting, and forces that connection if nobody answers in time. The trip detector drives
 * Bluetooth scanning: it is on only in POSSIBLE_START. Each proximity update replaces the
 * devicesInRange snapshot and calls startAlgorithm, which checks its guards, picks a device, arms
 * a timeout and sends listeners a ConnectionRequest. Listeners answer with requestConnection or
 * discardConnectionRequest; a discard disables the algorithm for a configured time, and walking or
 * running enables it again. Shared fields sit behind one reentrant lock, and the handlers that act
 * return early unless start has set state to RUNNING.
 */
package com.telnono.drivekit.bluetooth.multidriver.implementation

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.BleManagerState
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverState
import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.drivekit.bluetooth.multidriver.model.MultiDriverErrors
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.bluetooth.resumeWithFailure
import com.telnono.drivekit.bluetooth.resumeWithSuccess
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.configuration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.isFuture
import com.telnono.octokit.extensions.isPast
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate

import java.util.Collections
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import org.koin.core.component.inject
import org.koin.core.scope.Scope

/**
 * Serves as both a trip detector listener and a Bluetooth manager listener, so it receives trip
 * state, activity and proximity callbacks once start subscribes it.
 */
internal class MultiDriverManagerImpl : MultiDriverManager, TripDetectorListener, BleManagerListener,
    ScopedKoinComponent {

    /**
     * Must be reentrant because the proximity handler holds it while calling startAlgorithm, which
     * locks again in isAlgorithmEnabled, selectBestDevice and the state getter.
     */
    private val lock = ReentrantLock()
    /**
     * Signalled on every start and stop transition; any thread waiting on it must hold lock.
     */
    private val condition = lock.newCondition()
    private val bluetoothManager by inject<BluetoothConnectionManager>()
    private val configuration by inject<ConfigurationManager>()
    /**
     * Held weakly, so it can become null; each method copies it into a local before use so one
     * check covers the whole block.
     */
    private val tripDetector: TripDetector? by WeakReferenceDelegate(scope.get<TripDetector>())
    private val serialExecutor by inject<SerialExecutor>()
    /**
     * A non-null value is the only marker that a connection request is pending;
     * isConnectionRequestPending reads it directly.
     */
    private var requestTimeoutTask: TimerTask? = null
    /**
     * Time before which the algorithm stays disabled, in now()'s units; 0 is always in the past,
     * which means enabled.
     */
    private var disabledUntil = 0L
    /**
     * Only tag-ready devices from the latest proximity update; each update replaces the whole
     * list.
     */
    private val devicesInRange = mutableListOf<ProximityInfo>()
    override val listeners = SubscriptionsBag<MultidriverListener>()
    val multiDriverConfiguration: MultiDriverConfiguration
        get() = configuration.configuration.multiDriverConfiguration
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()
    /**
     * Getter and setter each take the lock, so reads from callback threads see the latest value;
     * inside start and stop the reentrant lock is just taken again.
     */
    var state = MultiDriverState.IDLE
        get() {
            lock.withLock {
                return field
            }
        }
        set(value) {
            lock.withLock {
                field = value
            }
        }

    // region LIFECYCLE
    override val isAlgorithmEnabled: Boolean
        get() = lock.withLock { disabledUntil.isPast() }

    /**
     * Only moves IDLE to RUNNING; a second call logs and returns without subscribing twice.
     */
    override fun start() {
        lock.withLock {
            if (state != MultiDriverState.IDLE) {
                Log.v("Multidriver manager is already started", tag = LogTag.MULTIDRIVER, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Starting multidriver manager", tag = LogTag.MULTIDRIVER)
            // Resetting here means every restart begins with the algorithm enabled and with no
            // proximity snapshot left from a stopped run.
            disabledUntil = 0L
            devicesInRange.clear()
            // Both subscriptions are handed the serial executor along with this listener.
            bluetoothManager.subscribe(this, serialExecutor)
            tripDetector?.subscribe(this, serialExecutor)
            // Set last, so the RUNNING checks in the callbacks can only pass after both
            // subscriptions exist.
            state = MultiDriverState.RUNNING
            condition.signalAll()
        }
    }

    /**
     * Only moves RUNNING to IDLE; scanning is stopped before unsubscribing so no scan is left
     * running without a listener.
     */
    override fun stop() {
        lock.withLock {
            if (state != MultiDriverState.RUNNING) {
                Log.v("Multidriver manager is already stopped", tag = LogTag.MULTIDRIVER, target = LogTarget.CONSOLE)
                return
            }
            Log.i("Stopping multidriver manager", tag = LogTag.MULTIDRIVER)
            devicesInRange.clear()
            bluetoothManager.stopScanning()
            bluetoothManager.unsubscribe(this)
            tripDetector?.unsubscribe(this)
            state = MultiDriverState.IDLE
            condition.signalAll()
        }
    }

    /**
     * Only delegates to the interface's default behaviour.
     */
    override fun unsubscribe(listener: MultidriverListener) {
        super.unsubscribe(listener)
    }
    // endregion

    // region ALGORITHM
    fun startAlgorithm() {
        // Read once because the weak reference could be cleared between the checks below.
        val tripDetector = tripDetector
        if (tripDetector == null) {
            Log.f("Found null reference to trip detector in multidriver manager", tag = LogTag.MULTIDRIVER)
            return
        }
        // A discard sets a future disabledUntil, so further proximity updates do nothing until it
        // passes or enableAlgorithm clears it.
        if (!isAlgorithmEnabled) {
            val disabledUntilIso = disabledUntil.iso8601
            Log.v("Not starting MDMT algorithm because it is disabled until $disabledUntilIso", tag = LogTag.MULTIDRIVER)
            return
        }
        // Only the POSSIBLE_START state of the trip detector allows a request, which is also the
        // only state in which scanning runs.
        val beforeState = tripDetector.tripState.state
        if (beforeState != TripState.POSSIBLE_START) {
            Log.v("Not starting MDMT algorithm because a trip detector state is '${beforeState}'", tag = LogTag.MULTIDRIVER)
            return
        }
        // The guards below make sure at most one connection or request is active: an established
        // ready connection, a pending ready connection, or an armed timeout each stop the
        // algorithm.
        if (hasConnectedDevice()) {
            Log.v("Not starting MDMT algorithm because a multidriver capable device is already connected", tag = LogTag.MULTIDRIVER)
            return
        }
        if (isConnectionAttemptInProgress) {
            Log.v("Not starting MDMT algorithm because a multidriver capable device is already trying to establish a connection", tag = LogTag.MULTIDRIVER)
            return
        }
        if (isConnectionRequestPending) {
            Log.v("Not starting MDMT algorithm because a connection request was already fired", tag = LogTag.MULTIDRIVER)
            return
        }
        val bestDevice = selectBestDevice()
        if (bestDevice == null) {
            Log.v("Not starting MDMT algorithm because no best device could be selected", tag = LogTag.MULTIDRIVER)
            return
        }
        Log.i("Starting MDMT algorithm", tag = LogTag.MULTIDRIVER)
        // Paired and unpaired devices get separate timeouts from the configuration; the value is
        // both the request's lifetime and the delay before the connection is forced.
        val filterPriority = if (bestDevice.isPaired) {
            multiDriverConfiguration.pairedTimeoutMillis
        } else {
            multiDriverConfiguration.unpairedTimeoutMillis
        }
        val request = ConnectionRequest(bestDevice, timeout = filterPriority)
        // Only used for the log message; the request and the timer both take milliseconds.
        val filterPrioritySeconds = TimeUnit.MILLISECONDS.toSeconds(filterPriority)
        Log.d("Notifying connection request to ${bestDevice}, expiring in $filterPrioritySeconds seconds", tag = LogTag.MULTIDRIVER)
        // The timeout is armed before listeners are notified, so a listener that answers
        // synchronously cancels it in the finally block of requestConnection or
        // discardConnectionRequest.
        scheduleRequestTimeout(request, filterPriority)
        notifyConnectionRequest(request)
    }

    /**
     * Picks the device to offer for connection from the last proximity snapshot. Returns null when
     * nothing is in range and skips the comparison when exactly one device is there. Otherwise it
     * compares the first paired entry with the first unpaired entry after each group is sorted by
     * descending rssi.
     */
    fun selectBestDevice(): DeviceInfo? {
        // With a single entry the comparison is skipped and that entry is returned whatever its
        // pairing state.
        val deviceInRange  = lock.withLock<List<ProximityInfo>> { Collections.unmodifiableList(devicesInRange) }
        if(deviceInRange.isEmpty()){
            return null
        }
        Log.d("Choosing best device among available ones: ${deviceInRange.map { it.deviceRef }}", tag = LogTag.MULTIDRIVER)
        if(deviceInRange.size == 1){
            val onlyDevice = deviceInRange.first().deviceRef
            Log.d("Chosen device $onlyDevice since it's the only one in range", tag = LogTag.MULTIDRIVER)
            return deviceInRange.first().deviceRef
        }

        // Each group is sorted by descending rssi, so firstOrNull takes the entry with the strongest
        // signal in that group.
        val primaryDeviceInRange = deviceInRange.filter { it.deviceRef.isPaired }.sortedByDescending { it.rssi }
        val secondaryDeviceInRange = deviceInRange.filter { !it.deviceRef.isPaired }.sortedByDescending { it.rssi }


        val signalTolerance = multiDriverConfiguration.signalTolerance

        val primaryDevice = primaryDeviceInRange.firstOrNull()
        val secondaryDevice = secondaryDeviceInRange.firstOrNull()

        return if(primaryDevice != null && secondaryDevice != null){
            // Worked example: paired at -70, unpaired at -65, tolerance 10 gives -60 > -65, so
            // paired wins; with tolerance 3, -67 is not greater than -65, so unpaired wins. A tie
            // also goes to the unpaired device because the test is strict.
            if(primaryDevice.rssi + signalTolerance > secondaryDevice.rssi) {
                Log.d("Chosen primary device ${primaryDevice.deviceRef} over ${secondaryDevice.deviceRef} because its signal is stronger: ${primaryDevice.rssi} (+ tolerance $signalTolerance) > ${secondaryDevice.rssi}", tag = LogTag.MULTIDRIVER)
                primaryDevice.deviceRef
            } else {
                Log.d("Chosen secondary device ${secondaryDevice.deviceRef} over ${primaryDevice.deviceRef} because its signal is stronger: ${secondaryDevice.rssi}  > ${primaryDevice.rssi} (+ tolerance $signalTolerance) ", tag = LogTag.MULTIDRIVER)
                secondaryDevice.deviceRef
            }
        } else if(primaryDevice != null){
            Log.d("Chosen primary device ${primaryDevice.deviceRef} since no secondary device is in range", tag = LogTag.MULTIDRIVER)
            primaryDevice.deviceRef
        } else if(secondaryDevice != null){
            Log.d("Chosen secondary device ${secondaryDevice.deviceRef} since no primary device is in range", tag = LogTag.MULTIDRIVER)
            secondaryDevice.deviceRef
        } else {
            null
        }
    }

    fun scheduleRequestTimeout(request: ConnectionRequest, timeoutMs: Long) {
        // Keeps an earlier armed timer rather than replacing it, so only one timeout can be live.
        if (isConnectionRequestPending) {
            return
        }
        // Runs once after timeoutMs unless cancelled by requestConnection,
        // discardConnectionRequest or connectDevice.
        requestTimeoutTask = delayedTask(timeoutMs) {
            // Cleared first so the request no longer counts as pending, whichever branch follows.
            requestTimeoutTask = null
            // Checks the current snapshot, not the one the request was built from; the device may
            // have left range while listeners were silent.
            if (!isDeviceInRange(request.deviceRef)) {
                Log.w("Connection request timed out but chosen device is not available anymore", tag = LogTag.MULTIDRIVER)
                notifyConnectionRequestProximityLost(request)
                return@delayedTask
            }
            Log.d("Connection request timed out: forcing connection to ${request.deviceRef}", tag = LogTag.MULTIDRIVER)
            // Connects without a listener, so the result is not reported and no accepted
            // notification is sent.
            connectDevice(request)
        }
    }

    /**
     * Safe to call with no timer armed; it just leaves the field null.
     */
    fun cancelRequestTimeout() {
        requestTimeoutTask?.cancel()
        requestTimeoutTask = null
    }

    /**
     * Does nothing unless a disable window is running, so calling it while enabled produces no
     * log.
     */
    fun enableAlgorithm() {
        lock.withLock {
            if(disabledUntil.isFuture()) {
                Log.i("Enabling MDMT algorithm", tag = LogTag.MULTIDRIVER)
                disabledUntil = 0L
            }
        }
    }

    fun disableAlgorithm() {
        lock.withLock {
            // Only starts a window when none is active, so repeated discards do not push the end
            // time further out.
            if(disabledUntil.isPast()) {
                val disableDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(multiDriverConfiguration.disableDurationMillis)
                Log.i("MDMT algorithm has been disabled for $disableDurationSeconds seconds", tag = LogTag.MULTIDRIVER)
                disabledUntil = now() + multiDriverConfiguration.disableDurationMillis
            }
        }
    }
    // endregion

    // region REQUEST HANDLING
    val isConnectionRequestPending: Boolean
        get() = requestTimeoutTask != null

    /**
     * Whatever the outcome, the finally block cancels the timeout, so the forced connection cannot
     * also fire after an answer.
     */
    override fun requestConnection(request: ConnectionRequest, listener: ((Result<Unit>) -> Unit)?) {
        try {
            lock.withLock {
                if (state != MultiDriverState.RUNNING) {
                    listener?.invoke(Result.failure(MultiDriverErrors.NotRunning()))
                    return
                }
                // An expired request fails with Expired and does not connect; the timeout is still
                // cancelled by the finally block.
                if (request.isExpired()) {
                    Log.w("Connection request to ${request.deviceRef} was accepted but already expired", tag = LogTag.MULTIDRIVER)
                    listener?.invoke(Result.failure(MultiDriverErrors.Expired()))
                    return
                }
                Log.i("Connection request to ${request.deviceRef} was accepted: trying to establish connection...", tag = LogTag.MULTIDRIVER)
                // The connection result reaches the listener through resumeWithFailure or
                // resumeWithSuccess, and accepted listeners are only told after a successful
                // connect.
                connectDevice(request) { result ->
                    result.exceptionOrNull()?.let { error -> listener?.let { resumeWithFailure(error, it) } }
                    if (result.isSuccess) {
                        notifyConnectionRequestAccepted(request)
                        listener?.let { resumeWithSuccess(Unit, it) }
                    }
                }
            }
        } finally {
            cancelRequestTimeout()
        }
    }

    /**
     * Each branch reports through the listener exactly once, and the finally block disarms the
     * timeout even when the manager is not running.
     */
    override fun discardConnectionRequest(request: ConnectionRequest, listener: ((Result<Unit>) -> Unit)?) {
        try {
            lock.withLock {
                if (state != MultiDriverState.RUNNING) {
                    listener?.invoke(Result.failure(MultiDriverErrors.NotRunning()))
                } else if (request.isExpired()) {
                    Log.w("Connection request to ${request.deviceRef} was discarded but already expired", tag = LogTag.MULTIDRIVER)
                    listener?.invoke(Result.failure(MultiDriverErrors.Expired()))
                } else {
                    Log.i("Connection request to ${request.deviceRef} was discarded", tag = LogTag.MULTIDRIVER)
                    notifyConnectionRequestDiscarded(request)
                    // Discarding is the only call path here that disables the algorithm.
                    disableAlgorithm()
                    listener?.invoke(Result.success(Unit))
                }
            }
        } finally {
            cancelRequestTimeout()
        }
    }

    /**
     * Shared by the accept path and the timeout path; the listener is optional because the timeout
     * path passes none.
     */
    fun connectDevice(request: ConnectionRequest, listener: ((Result<Unit>) -> Unit)? = null) {
        // Cancelled before connecting so a request accepted just before its timer fires does not
        // connect twice.
        cancelRequestTimeout()
        bluetoothManager.connect(request.device) {
            if (it.isSuccess) listener?.let { callback -> resumeWithSuccess(Unit, callback) }
            it.exceptionOrNull()?.let { error -> listener?.let { callback -> resumeWithFailure(error, callback) } }
        }
    }
    // endregion

    // region DEVICES
    override val connectedDevice: DeviceInfo?
        get() = bluetoothManager.getConnectionsList().firstOrNull { it.device.isTagReady() && !it.isBusy }?.device

    /**
     * True only for a ready tag whose connection is not busy, as chosen by connectedDevice.
     */
    override fun hasConnectedDevice(): Boolean = connectedDevice != null

    /**
     * Looks at stored devices, not at the proximity snapshot or live connections.
     */
    override fun isAnyDeviceReady(): Boolean = bluetoothManager.getStoredDevices().any { it.isTagReady() }

    /**
     * Counts pending connections to ready tags, which startAlgorithm treats as blocking a new
     * request.
     */
    val isConnectionAttemptInProgress: Boolean
        get() = bluetoothManager.getPendingConnectionsList().any { it.device.isTagReady() }

    /**
     * Matches by device equality against the latest snapshot under the lock.
     */
    fun isDeviceInRange(device: DeviceInfo): Boolean = lock.withLock { devicesInRange.any { it.device == device } }
    // endregion

    // region LISTENER
    fun notifyConnectionRequest(request: ConnectionRequest) {
        // Listeners are expected to reply with requestConnection or discardConnectionRequest while
        // the timeout runs.
        listeners.forEachListener { it.onMultidriverConnectionRequest(request) }
    }

    private fun notifyConnectionRequestProximityLost(request: ConnectionRequest) {
        listeners.forEachListener { it.onMultidriverConnectionRequestProximityLost(request) }
    }

    private fun notifyConnectionRequestAccepted(request: ConnectionRequest) {
        listeners.forEachListener { it.onMultidriverConnectionRequestAccepted(request) }
    }

    fun notifyConnectionRequestDiscarded(request: ConnectionRequest) {
        listeners.forEachListener { it.onMultidriverConnectionRequestDiscarded(request) }
    }
    // endregion

    // region TRIP-DETECTOR LISTENER
    override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) {
        // Scanning follows the trip state: on while a start is possible, off in every other state,
        // so proximity updates only arrive when a request could be made.
        if (this.state != MultiDriverState.RUNNING) {
            return
        }
        if (state == TripState.POSSIBLE_START) {
            bluetoothManager.startScanning()
        } else {
            bluetoothManager.stopScanning()
        }
    }

    override fun onTripStarted(trip: Trip) {
        // Nothing to do, ignore
    }

    override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {
        if (state != MultiDriverState.RUNNING) {
            return
        }
        // Walking or running clears any disable window, so a new request can be offered later.
        if (activity.type.oneOf(ActivityType.RUNNING, ActivityType.WALKING)) {
            enableAlgorithm()
        }
    }

    /**
     * Disconnects the device that recorded the trip, found through the trip's deviceId; a missing
     * id, detector or connection ends the method without action.
     */
    override fun onTripStopped(trip: Trip) {
        if (state != MultiDriverState.RUNNING) {
            return
        }
        val deviceId = trip.deviceId ?: return
        val tripDetector = tripDetector ?: return
        val connection = bluetoothManager.findConnectionById(deviceId) ?: return
        // Disconnecting now would cut off the crash download, so the disconnect is deferred until
        // it finishes.
        if (connection.isCrashDownloadInProgress) {
            Log.d("Delaying device ${connection.device} disconnection because crash download is in progress", tag = LogTag.MULTIDRIVER)
            connection.afterCrashDownload {
                // Both state and trip detector are checked again because the download can end
                // after stop or after a new trip has begun.
                if (state != MultiDriverState.RUNNING) {
                    return@afterCrashDownload
                }
                val detectorState = tripDetector.tripState.state
                // Any state other than IDLE means the detector has moved on, so the connection is
                // kept.
                if (detectorState != TripState.IDLE) {
                    Log.w("Not disconnecting device ${connection.device} after crash download completed because trip detector state is '$detectorState'", tag = LogTag.MULTIDRIVER)
                    return@afterCrashDownload
                }
                Log.d("Forcing disconnection from device ${connection.device} after crash download completed", tag = LogTag.MULTIDRIVER)
                bluetoothManager.disconnectConnection(connection)
            }
        } else {
            // No download in progress, so the disconnect happens at once.
            Log.d("Forcing disconnection from device ${connection.device} due to trip stop", tag = LogTag.MULTIDRIVER)
            bluetoothManager.disconnectConnection(connection)
        }
    }

    override fun onTripNotStarted(trip: Trip) {
        // Nothing to do, ignore
    }

    override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) {
        // Nothing to do, ignore
    }

    override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) {
        // Nothing to do, ignore
    }

    override fun onTripLocationUpdated(location: Location, trip: Trip?) {
        // Nothing to do, ignore
    }
    // endregion

    // region BLE MANAGER LISTENER
    override fun onBleManagerStateChanged(state: BleManagerState) {
        // Nothing to do, ignore
    }

    override fun onBleManagerSwitchedOffSystemService() {
        // Nothing to do, ignore
    }

    /**
     * Ignored unless running; otherwise it refreshes the snapshot and may fire a request.
     */
    override fun onBleManagerProximityInfoUpdated(info: List<ProximityInfo>) {
        if(state != MultiDriverState.RUNNING){
            return
        }
        // Devices that are not tag-ready never enter the snapshot, so selectBestDevice and
        // isDeviceInRange only see ready devices.
        val mdmtReadyDeviceInfos = info.filter { it.device.isTagReady() }
        lock.withLock {
            // Logs only when the snapshot switches between empty and non-empty, not on every
            // update.
            if (devicesInRange.isEmpty() != mdmtReadyDeviceInfos.isEmpty()) {
                if (mdmtReadyDeviceInfos.isEmpty()) {
                    Log.d("No MDMT ready device in range", tag = LogTag.MULTIDRIVER)
                } else {
                    Log.d("Found at least one MDMT ready device in range", tag = LogTag.MULTIDRIVER)
                }
            }
            // The snapshot is replaced rather than merged, so a device missing from one update
            // drops out of range at once.
            devicesInRange.clear()
            devicesInRange.addAll(mdmtReadyDeviceInfos)
            // Returning here still leaves the new snapshot in place; only the algorithm start is
            // skipped.
            val tripDetector = tripDetector ?: return
            if (tripDetector.tripState.state != TripState.POSSIBLE_START) {
                return
            }
            // Called with the lock held; startAlgorithm repeats its own guards, including the trip
            // state check just done.
            startAlgorithm()
        }
    }

    override fun onBleManagerEventReceived(connection: BleConnection, event: DetectedEvent) {
        // Nothing to do, ignore
    }

    override fun onBleManagerCrashDetected(connection: BleConnection, type: CrashType) {
        // Nothing to do, ignore
    }

    override fun onBleManagerAccelerationReceived(connection: BleConnection, acceleration: AccelerationSample) {
        // Nothing to do, ignore
    }

    override fun onBleManagerCrashDownloadBegin(connection: BleConnection, type: CrashType) {
        // Nothing to do, ignore
    }

    override fun onBleManagerCrashDownloadEnd(connection: BleConnection, crash: CrashEvent) {
        // Nothing to do, ignore
    }

    override fun onBleManagerPairingBegin(connection: BleConnection, device: DeviceInfo) {
        // Nothing to do, ignore
    }

    override fun onBleManagerPairingEnd(connection: BleConnection, device: DeviceInfo, error: Throwable?) {
        // Nothing to do, ignore
    }

    override fun onBleManagerFirmwareUpdateAvailableDetected(connection: BleConnection, version: Version) {
        // Nothing to do, ignore
    }

    override fun onBleManagerDeviceUpdateStateChanged(connection: BleConnection, state: UpdateState) {
        // Nothing to do, ignore
    }

    override fun onBleManagerCalibrationBegin(connection: BleConnection, device: DeviceInfo) {
        // Nothing to do, ignore
    }

    override fun onBleManagerCalibrationEnd(connection: BleConnection, device: DeviceInfo, error: Throwable?) {
        // Nothing to do, ignore
    }

    override fun onBleManagerCalibrationReset(connection: BleConnection, device: DeviceInfo) {
        // Nothing to do, ignore
    }

    /**
     * Connection changes are not tracked in fields; connectedDevice and
     * isConnectionAttemptInProgress ask the bluetooth manager each time.
     */
    override fun onBleManagerConnected(connection: BleConnection) {
        // Nothing to do, ignore
    }

    override fun onBleManagerDisconnected(connection: BleConnection) {
        // Nothing to do, ignore
    }

    override fun onBleManagerBatteryLowDetected(connection: BleConnection, batteryLevel: Int) {
        // Nothing to do, ignore
    }

    override fun onBleManagerForgotForbiddenDevice(device: DeviceInfo) {
        // Nothing to do, ignore
    }
    // endregion
}
