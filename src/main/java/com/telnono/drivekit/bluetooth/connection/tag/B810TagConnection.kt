/*
 * Manages one connection to a tag-style Bluetooth sensor. It ties GATT interactors that share a
 * single GattManager to crash handling, firmware updates, remote configuration and location speed.
 * start() registers broadcast receivers and subscribes listeners, then wires persistent result
 * handlers before startDevice runs. stop() reverses those registrations. Calibration counts
 * consecutive stable accelerometer samples. The firmware update chain runs in this order: firmware
 * version read, hardware version read, device config request to the network, download of a zip,
 * and handover to the firmware updater, which suspends GATT traffic until it finishes. The shared
 * mutable state is sensorInformation, the calibration counters and connectionState, which is read
 * and written under the inherited lock.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri

import androidx.core.content.ContextCompat

import com.telnono.drivekit.bluetooth.GattConnection
import com.telnono.drivekit.bluetooth.GattManager
import com.telnono.drivekit.bluetooth.connection.BluetoothConnection
import com.telnono.drivekit.bluetooth.connection.ConnectionHandler
import com.telnono.drivekit.bluetooth.connection.ConnectionHandlerFactory
import com.telnono.drivekit.bluetooth.connection.ConnectionState
import com.telnono.drivekit.bluetooth.connection.CrashListener
import com.telnono.drivekit.bluetooth.connection.b810.DateSetHandler
import com.telnono.drivekit.bluetooth.connection.b810.MinVersionHandler
import com.telnono.drivekit.bluetooth.connection.b810.NordicConnectionFactory
import com.telnono.drivekit.bluetooth.connection.b810.NotifyStartedHandler
import com.telnono.drivekit.bluetooth.connection.b810.PinWrittenHandler
import com.telnono.drivekit.bluetooth.connection.b810.ToleranceCheck
import com.telnono.drivekit.bluetooth.connection.b810.interactors.AccelerometerCalibrationInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.AccelerometerDataInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.BatteryLevelInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.CrashThresholdInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.CrashTriggerThresholdsInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.CurrentSpeedInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.DateTimeInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.EventBufferInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.FirmwareVersionInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.HardwareVersionInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.DeviceModelInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.SecurityPinInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.SpecificEventIdInteractor
import com.telnono.drivekit.bluetooth.connection.nordic.FirmwareUpdater
import com.telnono.drivekit.bluetooth.connection.nordic.NordicConnectionCallback
import com.telnono.drivekit.bluetooth.extensions.removeBond
import com.telnono.drivekit.bluetooth.model.DeviceException
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.bluetooth.model.BleFrame
import com.telnono.drivekit.bluetooth.model.BleTarget
import com.telnono.drivekit.bluetooth.model.Characteristics
import com.telnono.drivekit.bluetooth.model.UpdateError
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.bluetooth.resumeWithFailure
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.executeOnMainThread
import com.telnono.octokit.common.now
import com.telnono.octokit.common.toVersion
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.launchAfter
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import com.telnono.octokit.propertydelegates.preference.LongPreference
import com.telnono.octokit.propertydelegates.preference.PersistenceStrategy


import java.io.File
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.concurrent.withLock

@SuppressLint("MissingPermission")
@Suppress("SameParameterValue")
open class B810TagConnection(
    device: DeviceInfo,
    peripheral: BluetoothDevice,
    bluetoothManager: BluetoothManager,
    bluetoothAdapter: BluetoothAdapter,
) : BluetoothConnection(device, peripheral, bluetoothManager, bluetoothAdapter) {

    /**
     * Held weakly, so it can read as null. Subscriptions skip it silently in that case, and
     * threshold and firmware checks log at fatal level and stop.
     */
    private val configurationManager: ConfigurationManager? by WeakReferenceDelegate(scope.get<ConfigurationManager>())
    private val connectionHandlerFactory: ConnectionHandlerFactory by lazy(ConnectionServiceProvider(this, null, null))
    private val locationManager: LocationManager2? by WeakReferenceDelegate(scope.get<LocationManager2>())
    internal val networkService: NetworkService? by WeakReferenceDelegate(scope.get<NetworkService>())

    /**
     * Built once, on first access, with whatever gattManager holds at that moment. Reassigning
     * gattManager later does not reach an existing handler, and the same holds for the lazy
     * interactors below.
     */
    private val connectionHandler: ConnectionHandler by lazy { connectionHandlerFactory.create(device, gattManager) }
    private val firmwareUpdater: FirmwareUpdater by lazy(NordicConnectionFactory(device))

    /**
     * A single manager shared by every interactor and the connection handler. onGattConnected
     * attaches each new GATT connection to it, and setSuspended pauses all its traffic during a
     * firmware update.
     */
    var gattManager: GattManager = GattManager(gattProvider) { }
    /**
     * Written by writePin during pairing and then read back. PinWrittenHandler judges the pairing
     * from that read.
     */
    val defaultPin: UShort = 1234u
    /**
     * Sent through the PIN characteristic by resetDevice, with no retries.
     */
    val resetCode: UShort = 0xDEADu
    /**
     * -1 means samples are not being counted. From 0 upward it is the number of consecutive stable
     * samples seen during calibration. onAccelerometerData only counts when this is at least 0,
     * and calibrate resets it to -1 before the angle compensation write.
     */
    var calibrationSamples = -1
    /**
     * Consecutive stable samples needed to finish calibration. updateCalibrationThreshold replaces
     * the default with 5 or 20 depending on the firmware version.
     */
    var calibrationThreshold = FAST_CALIBRATION_SAMPLES
    /**
     * Pending task from the last successful diagnostics write. Each new success cancels it before
     * scheduling a replacement, so at most one is pending from this class.
     */
    var diagnosticsTask: TimerTask? = null
    /**
     * Server-side update info stored by onVersionResolved and consumed by fireDeviceUpdate. It is
     * cleared when a zip is handed to the updater, when a download fails and when the updater
     * reports FinishedState.
     */
    var sensorInformation: DeviceUpdateInfo? = null
    /**
     * Copied onto every buffered event before it is forwarded.
     */
    var calibrationTime: Long = 0
    /**
     * True while a speed write is outstanding, so location updates cannot stack writes. The write
     * callback clears it whatever the result.
     */
    private var angleCompensating = false

    private val accelerometerInteractor by lazy { AccelerometerDataInteractor(gattManager) }
    private val batteryInteractor by lazy { BatteryLevelInteractor(gattManager) }
    private val bufferItaInteractor by lazy { EventBufferInteractor(gattManager) }
    private val calibrationInteractor by lazy { AccelerometerCalibrationInteractor(gattManager) }
    private val currentSpeedInteractor by lazy { CurrentSpeedInteractor(gattManager) }
    private val timeSyncInteractor by lazy { DateTimeInteractor(gattManager) }
    private val statusInteractor by lazy { DeviceModelInteractor(gattManager) }
    private val versionInteractor by lazy { FirmwareVersionInteractor(gattManager) }
    private val hardwareInteractor by lazy { HardwareVersionInteractor(gattManager) }
    internal val diagnosticsInteractor by lazy { SpecificEventIdInteractor(gattManager) } // diagnostics flow
    private val pinInteractor by lazy { SecurityPinInteractor(gattManager) }
    private val thresholdRetrofitInteractor by lazy { CrashThresholdInteractor(gattManager) } // crash detection (Retrofit)
    private val thresholdInteractor by lazy { CrashTriggerThresholdsInteractor(gattManager) } // crash detection

    /**
     * Timestamp of the last firmware update check, persisted immediately. The key joins the device
     * id, name and MAC address, so every device keeps its own value. checkFirmwareUpdate and
     * checkFirmwareVersion write it, and checkFirmwareVersion compares it against the remote
     * fotaCheckInterval.
     */
    private var lastFirmwareUpdateCheckTime: Long by LongPreference(
        lazy(SharedPreferencesProvider(this, DriveKitDependencies.PLAIN_QUALIFIER, null)),
        "${LAST_UPDATE_CHECK_KEY}_${device.id}_${device.name}_${device.macAddress}",
        0L,
        PersistenceStrategy.IMMEDIATELY
    )

    /**
     * Accessed only through getConnectionState and updateConnectionState, both of which hold the
     * lock. start returns early on RUNNING and stop on DISPOSED.
     */
    private var connectionState: ConnectionState = ConnectionState.IDLE

    /**
     * Relays connection handler crash callbacks to this connection's notify methods. start
     * subscribes it on the executor and stop removes it.
     */
    private val crashListener = object : CrashListener {
        override fun onCrashDetected(type: CrashType) {
            notifyCrashDetected(type)
        }

        override fun onCrashDownloaded(crash: CrashEvent) {
            notifyCrash(crash)
        }

        override fun onDownloadFailed(type: CrashType, error: Throwable) {
            notifyCrashError(type, error)
        }

        override fun onDownloadStarted(type: CrashType) {
            notifyCrashStarted(type)
        }
    }

    /**
     * Relays firmware updater states to listeners. Only Starting and Finished also change GATT
     * suspension.
     */
    private val nordicListener = object : NordicConnectionCallback {
        override fun onConnectionChanged(state: UpdateState, device: DeviceInfo) {
            when (state) {
                is UpdateState.StartingState -> {
                    // GATT traffic stays suspended for the whole update. This listener resumes it
                    // when the update finishes.
                    setGattSuspended(true)
                    notifyUpdateState(state)
                }

                is UpdateState.FinishedState -> {
                    // The sensor info is captured before it is cleared, so the Finished state still
                    // reports which update ended.
                    val sensorInfo = sensorInformation
                    sensorInformation = null
                    setGattSuspended(false)
                    notifyUpdateState(UpdateState.FinishedState(sensorInfo, state.exception))
                }

                else -> notifyUpdateState(state)
            }
        }
    }

    /**
     * Registered in start for bond state changes and unregistered in stop. Intents about any other
     * peripheral return at once.
     */
    private val bluetoothAdapterStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val changedDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            if (changedDevice?.address != peripheral.address) return
        }
    }

    /**
     * Only remote configuration changes act. Each threshold set is re-synced only when its old and
     * new values differ, and the fire methods themselves write only when the device value differs
     * from the configured one.
     */
    private val configurationListener = object : ConfigurationListener {
        override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {}

        override fun onRemoteConfigurationUpdated(
            oldConfiguration: RemoteConfiguration,
            newConfiguration: RemoteConfiguration
        ) {
            if (oldConfiguration.crashThresholds != newConfiguration.crashThresholds) {
                fireCrashThresholds()
            }
            if (oldConfiguration.crashThresholdsRetrofit != newConfiguration.crashThresholdsRetrofit) {
                fireCrashThresholdsRetrofit()
            }
        }
    }

    /**
     * Only location updates are used. Their speed feeds installation angle compensation, and the
     * other callbacks are left empty.
     */
    private val locationListener = object : LocationManagerListener {
        override fun onLocationManagerError(error: LocationError) {}

        override fun onLocationManagerFailedToAcquireGps(location: Location) {}

        override fun onLocationManagerFrequencyChanged(frequency: LocationFrequency) {}

        override fun onLocationManagerLocationDiscarded(location: Location, reason: LocationDiscardReason, sigma: Int) {}

        override fun onLocationManagerLocationUpdated(location: Location) {
            compensateInstallationAngle(location.speed)
        }
    }

    /**
     * Issues the device setup commands on the shared GattManager. Threshold sync, buffer notify,
     * connection handler start and the firmware check run only when the device is already
     * calibrated. The threshold, buffer and handler steps run later in onAccelerometerData once
     * calibration completes. Battery, diagnostics, calibration threshold, accelerometer and status
     * notify, time sync and last speed run in every case.
     */
    internal fun initializeDevice() {
        // Set first, so the setup requests that follow are issued under the default priority.
        gattManager.setPriority(BleTarget.DEFAULT)
        if (device.calibrated) {
            fireCrashThresholds()
            fireCrashThresholdsRetrofit()
            startBufferNotify()
            startGattNotify()
            checkFirmwareVersion()
        }
        checkBatteryLevel()
        checkDiagnostics()
        updateCalibrationThreshold()
        startAccelerometerNotify()
        startStatusNotify()
        syncDeviceTime()
        applyLastSpeed()
    }

    override fun start() {
        // check previous state
        val running = ConnectionState.RUNNING
        // A second start on a running connection does nothing, so receivers and listeners are not
        // registered twice.
        if (getConnectionState() == running) return

        super.start()

        // register broadcast listeners
        val context = scope.get<Context>()
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // Registered as not exported, so apps outside this one cannot send broadcasts to these
        // receivers.
        ContextCompat.registerReceiver(context, bluetoothAdapterStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(context, bondStateReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)

        // subscribe to crash events
        connectionHandler.subscribe(crashListener, executor)

        // subscribe to firmware updates
        firmwareUpdater.subscribe(nordicListener, executor)

        // subscribe to configuration updates
        configurationManager?.subscribe(configurationListener, executor)

        // subscribe to location updates
        locationManager?.subscribe(locationListener, executor)

        // start processes
        subscribeToEvents()
        // Event handlers are attached in the line above, before startDevice, so results that
        // arrive once the device starts already have a consumer.
        startDevice()

        // update device state
        updateConnectionState(running)
    }

    /**
     * True while the firmware updater runs or while the peripheral is in BOND_BONDING. BOND_BONDED
     * alone gives false. The read, reset, calibrate and pair methods use this to refuse with
     * FirmwareException during an update.
     */
    override fun isBonded(): Boolean {
        return firmwareUpdater.running || peripheral.bondState == BluetoothDevice.BOND_BONDING
    }

    /**
     * Attaches persistent result handlers to the notifying and read interactors. Failures are
     * ignored here, and only successful results act.
     */
    private fun subscribeToEvents() {
        // subscribe to sensor data updates
        accelerometerInteractor.onResult { result ->
            result.onSuccess { sample -> onAccelerometerData(sample) }
        }

        // subscribe to buffered event detections
        bufferItaInteractor.onResult { result ->
            result.onSuccess { event ->
                if (event != null) {
                    // Null events are dropped, and non-null ones carry the current calibrationTime
                    // when forwarded.
                    event.calibrationTime = calibrationTime
                    notifyEvent(event)
                }
            }
        }

        // subscribe to device status updates
        statusInteractor.onResult { result ->
            result.onSuccess { status -> onDeviceStatus(status) }
        }

        // subscribe for firmware version updates
        versionInteractor.onResult { result ->
            result.onSuccess { version ->
                try {
                    // Errors while saving are caught and logged, so a repository failure does not
                    // escape into the interactor callback.
                    versionRepository.updateFirmwareVersion(device.id, version)
                } catch (ex: Throwable) {
                    Log.e("Failed to save firmware version for device $device", throwable = ex, tag = LogTag.TAG)
                }
            }
        }

        // subscribe for hardware version updates
        hardwareInteractor.onResult { result ->
            result.onSuccess { version ->
                try {
                    versionRepository.updateHardwareVersion(device.id, version)
                } catch (ex: Throwable) {
                    Log.e("Failed to save hardware version for device $device", throwable = ex, tag = LogTag.TAG)
                }
            }
        }
    }

    private fun setGattSuspended(value: Boolean) {
        gattManager.setSuspended(value)
    }

    /**
     * Runs the update check chain: firmware read, timestamp, hardware read, network device config,
     * then onVersionResolved. The callback gets the server firmware version, null when the server
     * returns no update info, or the first failure.
     */
    override fun checkFirmwareUpdate(callback: ((Result<Version?>) -> Unit)?) {
        versionInteractor.read(policy = BleFrame.AnyIfPresent) { result ->
            lastFirmwareUpdateCheckTime = now()
            onVersionFetched(result, callback)
        }
    }

    /**
     * Look into the version fetching result, and continue to [onVersionRead] if needed.
     */
    private fun onVersionFetched(result: Result<Version>, callback: ((Result<Version?>) -> Unit)?) {
        // Result is covariant, so a failed Result<Version> can be passed on as Result<Version?>
        // unchanged.
        result.onFailure {
            callback?.invoke(result)
        }

        // The firmware version travels along to onVersionRead, so the network request can carry
        // both versions.
        result.onSuccess { firmwareVersion ->
            hardwareInteractor.read(
                characteristic = Characteristics.DeviceInformation.HARDWARE_VERSION,
                callback = { onVersionRead(it, callback, firmwareVersion) }
            )
        }
    }

    private fun onVersionRead(result: Result<Version>, callback: ((Result<Version?>) -> Unit)?, firmwareVersion: Version) {
        result.onFailure { callback?.invoke(result) }
        result.onSuccess {
            val deviceHWType = it as Version
            // If the network service reference is gone, only a fatal log is written and the
            // callback is never invoked.
            networkService?.run {
                requestDeviceConfig(device, firmwareVersion, deviceHWType) { onVersionResolved(it, callback) }
            } ?: Log.f("Found null reference to NetworkService in B810TagConnection", tag = LogTag.TAG)
        }
    }

    /**
     * On success the info is stored even when it is null, which drops any earlier info. A null
     * serverFirmware also yields success(null).
     */
    private fun onVersionResolved(result: Result<DeviceUpdateInfo?>, callback: ((Result<Version?>) -> Unit)?) {
        result.onFailure { error ->
            callback?.let {
                resumeWithFailure(error, it)
            }
        }
        result.onSuccess {
            sensorInformation = it
            callback?.invoke(Result.success(it?.serverFirmware?.toVersion()))
        }
    }

    /**
     * Accepts a battery frame only if it is no older than two days. For example, with now at
     * 1,000,000,000 ms the limit is 1,000,000,000 − 172,800,000 = 827,200,000 ms.
     */
    override fun readLastBatteryLevel(callback: ((Result<Int>) -> Unit)?) {
        if (isBonded()) {
            callback?.invoke(Result.failure(DeviceException.FirmwareException()))
            return
        }
        val limit = now() - TimeUnit.DAYS.toMillis(2L)
        batteryInteractor.read(policy = BleFrame.NotOlderThan(limit), callback = IntResultCallback(callback))
    }

    /**
     * Reports success right after issuing the write. It does not wait for the write's result, so a
     * failed reset write still reaches the callback as success.
     */
    override fun resetDevice(callback: ((Result<Unit>) -> Unit)?) {
        if (isBonded()) {
            callback?.invoke(Result.failure(DeviceException.FirmwareException()))
            return
        }
        Log.d("Resetting device $device...", tag = LogTag.TAG)
        pinInteractor.write(resetCode, retries = 0, callback = NoOpResultCallback)
        callback?.invoke(Result.success(Unit))
    }

    override fun isSuspended(): Boolean = gattManager.isSuspended()

    /**
     * Repeated disposal only logs a warning. Otherwise it undoes start's receiver and listener
     * registrations and marks the connection DISPOSED.
     */
    override fun stop() {
        // check previous state
        if (getConnectionState() == ConnectionState.DISPOSED) {
            Log.w("Attempted to dispose connection to $peripheral multiple times", tag = LogTag.TAG)
            return
        }

        super.stop()

        // unregister broadcast listener
        val context = scope.get<Context>()
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered, so the failure is logged rather than propagated.
            context.unregisterReceiver(bluetoothAdapterStateReceiver)
        } catch (ex: Throwable) {
            Log.e("Unable to unregister broadcast receiver bluetoothAdapterStateReceiver", throwable = ex, tag = LogTag.TAG)
        }

        // unsubscribe to crash events
        connectionHandler.unsubscribe(crashListener)

        // unsubscribe to firmware updates
        firmwareUpdater.unsubscribe(nordicListener)

        // unsubscribe to configuration updates
        configurationManager?.unsubscribe(configurationListener)

        // unsubscribe to location updates
        locationManager?.unsubscribe(locationListener)

        // update device state
        updateConnectionState(ConnectionState.DISPOSED)
    }

    /**
     * Unlike the other reads, this one has no isBonded check. MinVersionHandler turns the firmware
     * version into the boolean.
     */
    override fun readFotaFlag(callback: ((Result<Boolean>) -> Unit)?) {
        versionInteractor.read(policy = BleFrame.AnyIfPresent, callback = MinVersionHandler(callback))
    }

    /**
     * Needs sensorInformation from an earlier checkFirmwareUpdate. When force is set, a bind made
     * for this update is removed again on every failure path, and each failure ends with a
     * FinishedState carrying the error.
     */
    private fun fireDeviceUpdate(force: Boolean) {
        val sensor = sensorInformation
        if (sensor == null) {
            Log.w("No sensor information available to start remote firmware download", tag = LogTag.FOTA)
            if (force) {
                peripheral.removeBond()
            }
            notifyUpdateState(UpdateState.FinishedState(null, UpdateError.NotAvailable("no sensor information available")))
            return
        }
        downloadFirmwareFile(sensor, device) { result ->
            result.onSuccess { uri -> applyFirmwareZip(uri, force) }
            result.onFailure {
                if (force) {
                    peripheral.removeBond()
                }
                // Cleared on download failure so a later attempt cannot reuse info from the failed
                // one.
                sensorInformation = null
                notifyUpdateState(UpdateState.FinishedState(sensor, it))
            }
        }
    }

    /**
     * Every sample is forwarded to listeners, whether or not calibration is running. With a
     * threshold of 5, a run of stable, stable, unstable resets the count to 0, and five stable
     * samples after that complete calibration.
     */
    private fun onAccelerometerData(sample: AccelerationSample) {
        Log.v("ACC: $sample", tag = LogTag.TAG, target = LogTarget.CONSOLE)

        // samples are only counted while calibrating
        if (isCalibrating && calibrationSamples >= 0) {
            // update sample count
            if (CalibrationChecker.isStable(sample)) {
                // A single unstable sample resets the count, so the threshold requires consecutive
                // stable samples.
                calibrationSamples++
            } else {
                calibrationSamples = 0
            }
            notifyAccelerometerData(sample)

            // check sample count
            if (calibrationSamples >= calibrationThreshold) {
                // Marks the device calibrated before running the same threshold, buffer and
                // handler steps that initializeDevice runs for an already calibrated device.
                device.calibrated = true
                Log.i("Calibration completed for device $device", tag = LogTag.TAG)

                // update state
                calibrationSamples = -1
                // Cleared before the follow-up writes, so compensateInstallationAngle and
                // onDeviceStatus treat the device as no longer calibrating.
                isCalibrating = false
                stopCalibrationTimeout()
                fireCrashThresholds()
                fireCrashThresholdsRetrofit()
                startBufferNotify()
                startGattNotify()

                // notify callback
                notifyCalibrationFinished(device, null)
            }
        } else {
            notifyAccelerometerData(sample)
        }
    }

    override fun readHardwareVersion(callback: ((Result<Version>) -> Unit)?) {
        if (isBonded()) {
            callback?.invoke(Result.failure(DeviceException.FirmwareException()))
            return
        }
        hardwareInteractor.read(policy = BleFrame.AnyIfPresent, callback = VersionResultConsumer(callback))
    }

    /**
     * The base class records the new connection first, then the shared manager attaches to it so
     * interactors can use it.
     */
    override fun onGattConnected(gatt: GattConnection) {
        updateGatt(gatt)
        gattManager.attach(gatt)
    }

    /**
     * Accepts a path that is an existing file or lies under the bundled firmware asset prefix. For
     * example, a file URI for an existing zip in filesDir passes, while a URI whose path names no
     * file fails. On success sensorInformation is cleared before handover, and the StartingState
     * callback then suspends GATT.
     */
    private fun applyFirmwareZip(zipUri: Uri, force: Boolean) {
        val path = zipUri.path
        // accepts local files and bundled firmware assets
        if (path != null && (File(path).isFile || path.startsWith("/android_asset/firmware/"))) {
            sensorInformation = null
            firmwareUpdater.startUpdate(zipUri)
        } else {
            Log.e(
                "Failed to update firmware for device $device because zip local Uri is not a valid file URI: $zipUri",
                tag = LogTag.FOTA
            )
            if (force) {
                peripheral.removeBond()
            }
            notifyUpdateState(UpdateState.FinishedState(null, UpdateError.FileError("zip local Uri is not a valid file Uri")))
        }
    }

    /**
     * Runs the callback right away when the connection handler is idle. Otherwise the handler's
     * whenReady runs it later.
     */
    override fun start(callback: () -> Unit) {
        // wait until the connection handler is idle
        val handler = connectionHandler
        if (handler.isActive) {
            handler.whenReady(callback)
        } else {
            callback.invoke()
        }
    }

    override fun calibrate(delay: Long, unit: TimeUnit) {
        // A second call during calibration is ignored, so the sample counter and timeout are not
        // restarted.
        if (isCalibrating) return
        Log.i("Starting calibration of device $device", tag = LogTag.TAG)

        // setup state
        calibrationSamples = -1
        isCalibrating = true
        // Notified before the isBonded check, so listeners always get a start followed by a
        // finish, even when calibration is refused.
        notifyCalibrationStarted(device)

        // calibration is not possible while updating
        if (isBonded()) {
            Log.w("Calibration of device $device failed because device is updating", tag = LogTag.TAG)
            calibrationSamples = -1
            isCalibrating = false
            notifyCalibrationFinished(device, DeviceException.FirmwareException())
            return
        }

        Log.d("Erasing previous calibration compensation...", tag = LogTag.TAG)
        // The timeout starts before the erase write, so it covers both writes and the sample
        // counting. stopCalibrationTimeout runs when the threshold is reached.
        startCalibrationTimeout(delay, unit)
        // Writes 0 to erase the previous compensation. Only after that succeeds and
        // getCallbackTimeoutMs (4,000 ms) has passed on the executor does it write 1 to start
        // angle compensation. A failure of either write goes to CalibrationFailureHandler.
        calibrationInteractor.writeNotifying(0.toUByte()) { result0 ->
            val handleFailure: (Throwable) -> Unit = CalibrationFailureHandler(this)

            result0.onFailure { error ->
                Log.w("Erasing previous calibration compensation of device $device failed: $error", tag = LogTag.TAG)
                handleFailure(error)
            }

            result0.onSuccess {
                executor.launchAfter(getCallbackTimeoutMs(), TimeUnit.MILLISECONDS) {
                    Log.d("Starting installation angle compensation procedure...", tag = LogTag.TAG)
                    // stable samples are counted from now on
                    calibrationInteractor.writeNotifying(1.toUByte(), callback = AngleCompensationCallback(this, handleFailure))
                }
            }
        }
    }

    /**
     * Saves the zip in the app's files directory as the device id, an underscore, the server
     * firmware and ".zip". For example, id 42 with firmware 2.15 gives 42_2.15.zip. If the network
     * service is gone, it returns after a fatal log, without invoking the callback or notifying
     * any state.
     */
    private fun downloadFirmwareFile(
        sensor: DeviceUpdateInfo,
        device: DeviceInfo,
        callback: ((Result<Uri>) -> Unit)?
    ) {
        val filesDir: File? = scope.get<Context>().filesDir
        val file = if (filesDir != null) File(filesDir, "${device.id}_${sensor.serverFirmware}.zip") else null
        if (file == null) {
            Log.e("Cannot generate local URI for ${device.id}_${sensor.serverFirmware}.zip", tag = LogTag.FOTA)
            val error = UpdateError.FileError("Failed to generate zip local URL")
            notifyUpdateState(UpdateState.FinishedState(sensor, error))
            callback?.invoke(Result.failure(error))
            return
        }
        val network = networkService
        if (network == null) {
            Log.f("Found null reference to NetworkService in B810TagConnection", tag = LogTag.TAG)
            return
        }
        // A successful download is mapped to a file Uri for the same path, and a failure is passed
        // through unchanged.
        network.downloadFirmware(sensor, file.absolutePath) { result ->
            callback?.invoke(result.map { Uri.fromFile(file) })
        }
    }

    private fun onDeviceStatus(status: DeviceModel) {
        Log.v("New device status $status", tag = LogTag.TAG, target = LogTarget.CONSOLE)
        // Acts only when the device reports it is waiting for calibration while this side believes
        // it is calibrated and no calibration is running. Listeners are notified once, because the
        // calibrated flag is cleared here.
        if (status == DeviceModel.LIS3DH_WAIT_CALIBRATION && !isCalibrating && device.calibrated) {
            Log.w("Calibration reset for device $device", tag = LogTag.TAG)
            device.calibrated = false
            notifyCalibrationReset(device)
        }
    }

    override fun readFirmwareVersion(callback: ((Result<Version>) -> Unit)?) {
        if (isBonded()) {
            callback?.invoke(Result.failure(DeviceException.FirmwareException()))
            return
        }
        versionInteractor.read(policy = BleFrame.AnyIfPresent, callback = VersionResultConsumer(callback))
    }

    private fun updateConnectionState(state: ConnectionState) {
        lock.withLock {
            connectionState = state
        }
    }

    /**
     * With force, bind runs first. If binding fails, the bond is removed, on the main thread, only
     * if it is bonded or bonding. Without force, the zip goes straight to applyFirmwareZip.
     */
    override fun updateFirmware(zipUri: Uri, force: Boolean) {
        if (force) {
            bind { result ->
                result.onSuccess { applyFirmwareZip(zipUri, true) }
                result.onFailure {
                    Log.w("Not starting fota because unable to bind", tag = LogTag.FOTA)
                    if (listOf(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING).contains(peripheral.bondState)) {
                        executeOnMainThread { peripheral.removeBond() }
                    }
                    notifyUpdateState(UpdateState.FinishedState(null, UpdateError.NotAvailable("no sensor information available")))
                }
            }
        } else {
            applyFirmwareZip(zipUri, false)
        }
    }

    /**
     * Same shape as updateFirmware. On bind failure, though, the bond is removed without checking
     * bond state and on the calling thread.
     */
    override fun startFirmwareDownload(force: Boolean) {
        if (force) {
            bind { result ->
                result.onSuccess { fireDeviceUpdate(true) }
                result.onFailure {
                    Log.w("Not starting fota because unable to bind", tag = LogTag.FOTA)
                    peripheral.removeBond()
                    notifyUpdateState(UpdateState.FinishedState(null, UpdateError.NotAvailable("no sensor information available")))
                }
            }
        } else {
            fireDeviceUpdate(false)
        }
    }

    private fun compensateInstallationAngle(speed: Float) {
        // The range check keeps the value within UShort, and a negative speed or NaN fails it.
        // toUInt drops the fraction, so 12.7 is written as 12. Writes are skipped while
        // calibrating or while an earlier speed write is pending.
        if (!angleCompensating && !isCalibrating && speed in 0.0..65535.0) {
            val speedValue = speed.toUInt().toUShort()
            angleCompensating = true
            currentSpeedInteractor.writeWithoutResponse(speedValue) { angleCompensating = false }
        }
    }

    /**
     * A second call while pairing is ignored. Refusal during an update still sends a finish
     * notification after the start one.
     */
    override fun pair() {
        if (isPairing) return
        isPairing = true
        notifyPairingStarted(device)

        // pairing is not possible while updating
        if (isBonded()) {
            isPairing = false
            notifyPairingFinished(device, DeviceException.FirmwareException())
            return
        }

        // A 30-second pairing timeout. A service discovery failure stops it and finishes pairing
        // with that error, and the success path continues through writePin.
        startPairingTimeout(30000L)
        pinInteractor.discoverServices { result ->
            result.onFailure { error ->
                isPairing = false
                stopPairingTimeout()
                notifyPairingFinished(device, error)
            }
            result.onSuccess { writePin() }
        }
    }

    private fun checkBatteryLevel() {
        batteryInteractor.read { result ->
            result.onSuccess { level ->
                Log.i("Device $device battery level: $level", tag = LogTag.TAG)
                // A level of 30 or below triggers both the listener notification and the network
                // anomaly report. For example, 30 is reported and 31 is not.
                if (level <= LOW_BATTERY_THRESHOLD) {
                    notifyLowBattery(level)
                    val network = networkService
                    if (network == null) {
                        Log.f("Found null reference to NetworkService in B810TagConnection", tag = LogTag.TAG)
                    } else {
                        network.reportAnomaly(NetworkAnomaly.Battery(device, level), BatteryLowReportCallback(this))
                    }
                }
            }
        }
    }

    private fun checkDiagnostics() {
        // run gatt commands
        Log.d("Checking diagnostics for device $device...", tag = LogTag.TAG)
        // Writes 1 to the diagnostics characteristic. Each success replaces any pending follow-up
        // with a new DelayedTaskAction that runs 5 seconds later.
        diagnosticsInteractor.writeNotifying(1.toUShort()) { result ->
            result.onSuccess {
                // clean timeout
                diagnosticsTask?.cancel()

                // set timeout
                diagnosticsTask = delayedTask(5L, TimeUnit.SECONDS, DelayedTaskAction(this))
            }
        }
    }

    /**
     * Runs a full update check when the remote configuration asks for a check after pairing or
     * when the stored check time is older than the configured interval. A non-null server version
     * goes to fireVersion.
     */
    private fun checkFirmwareVersion() {
        versionInteractor.read(policy = BleFrame.AnyIfPresent) { result ->
            result.onSuccess { version ->
                Log.i("Device $device firmware version: $version", tag = LogTag.TAG)
                val manager = configurationManager
                if (manager == null) {
                    Log.f("Found null reference to ConfigurationManager in B810TagConnection", tag = LogTag.TAG)
                } else {
                    val fotaCheckAfterPairing = manager.getRemoteConfiguration().fotaCheckAfterPairing
                    val elapsed = lastFirmwareUpdateCheckTime.isOlderThan(manager.getRemoteConfiguration().fotaCheckInterval)
                    if (fotaCheckAfterPairing || elapsed) {
                        checkFirmwareUpdate { result ->
                            result.onSuccess { v ->
                                lastFirmwareUpdateCheckTime = System.currentTimeMillis()
                                v?.let { fireVersion(it) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reflects the connection handler's active flag, not the stored connectionState.
     */
    override fun isConnected(): Boolean = connectionHandler.isActive

    private fun getConnectionState(): ConnectionState = lock.withLock { connectionState }

    private fun updateCalibrationThreshold() {
        // Firmware above 2.1.7 needs 5 stable samples, and 2.1.7 itself or older needs 20. On a
        // read failure the current threshold stays.
        versionInteractor.read(policy = BleFrame.AnyIfPresent) { result ->
            result.onSuccess { version ->
                calibrationThreshold = if (version > Version("2.1.7")) FAST_CALIBRATION_SAMPLES else SLOW_CALIBRATION_SAMPLES
            }
        }
    }

    /**
     * Reads the device's thresholds and writes the remote configuration's values only when they
     * differ, so repeated calls with matching values cost a single read.
     */
    private fun fireCrashThresholds() {
        // read crash thresholds
        Log.d("Checking crash thresholds...", tag = LogTag.TAG)
        thresholdInteractor.read { result ->
            result.onSuccess { value ->
                // read configuration
                val remoteConfiguration = configurationManager?.getRemoteConfiguration()
                if (remoteConfiguration == null) {
                    Log.f("Found null reference to ConfigurationManager in B810TagConnection", tag = LogTag.TAG)
                    return@onSuccess
                }
                // verify thresholds
                val thresholds = remoteConfiguration.crashThresholds
                if (value != thresholds) {
                    Log.d("Writing crash thresholds", tag = LogTag.TAG)
                    thresholdInteractor.write(thresholds, callback = NoOpResultCallback)
                }
            }
        }
    }

    /**
     * Same read, compare and write as fireCrashThresholds, for the second threshold set and its
     * own interactor.
     */
    private fun fireCrashThresholdsRetrofit() {
        // read crash thresholds
        Log.d("Checking crash thresholds retrofit...", tag = LogTag.TAG)
        thresholdRetrofitInteractor.read { result ->
            result.onSuccess { value ->
                // read configuration
                val remoteConfiguration = configurationManager?.getRemoteConfiguration()
                if (remoteConfiguration == null) {
                    Log.f("Found null reference to ConfigurationManager in B810TagConnection", tag = LogTag.TAG)
                    return@onSuccess
                }
                // verify thresholds
                val thresholds = remoteConfiguration.crashThresholdsRetrofit
                if (value != thresholds) {
                    Log.d("Writing crash thresholds", tag = LogTag.TAG)
                    thresholdRetrofitInteractor.write(thresholds, callback = NoOpResultCallback)
                }
            }
        }
    }

    private fun startAccelerometerNotify() {
        Log.d("Starting accelerometer data notify", tag = LogTag.TAG)
        // Requested at HIGH priority, while the other notify subscriptions use the interactor
        // default.
        accelerometerInteractor.setNotifying(true, priority = BleTarget.HIGH, callback = AccelerometerNotifyErrorLogger)
    }

    private fun startBufferNotify() {
        Log.d("Starting buffer ITA data notify", tag = LogTag.TAG)
        bufferItaInteractor.setNotifying(true, callback = BufferNotifyErrorLogger)
    }

    private fun startGattNotify() {
        connectionHandler.start()
    }

    private fun startStatusNotify() {
        Log.d("Starting device status data notify", tag = LogTag.TAG)
        statusInteractor.setNotifying(true, callback = NotifyStartedHandler)
    }

    /**
     * Sends the last known speed right away, so the device gets a value before the next location
     * update arrives.
     */
    private fun applyLastSpeed() {
        locationManager?.lastLocation?.let { location ->
            compensateInstallationAngle(location.speed)
        }
    }

    private fun syncDeviceTime() {
        // The device time is read only for logging. Phone time is written in every case, and
        // ToleranceCheck with DateSetHandler both receive the same phoneTime value.
        timeSyncInteractor.read { result ->
            result.onSuccess { deviceTime ->
                val phoneTime = System.currentTimeMillis()
                val verify: (Long) -> Boolean = ToleranceCheck(phoneTime)
                Log.i("Date on device $device) is: ${deviceTime.iso8601})", tag = LogTag.TAG)
                timeSyncInteractor.write(phoneTime, validator = verify, callback = DateSetHandler(this, phoneTime))
            }
        }
    }

    private fun writePin() {
        Log.d("Writing PIN on device $device...", tag = LogTag.TAG, target = LogTarget.LOCAL)
        // The PIN write result is not checked. Pairing completes according to the fetch that
        // follows it, which must give the PIN back.
        pinInteractor.write(defaultPin) {
            pinInteractor.read(callback = PinWrittenHandler(this))
        }
    }

    companion object {
        const val LAST_UPDATE_CHECK_KEY = "ble.last-device-update-check-time"
        const val LOW_BATTERY_THRESHOLD = 30
        const val FAST_CALIBRATION_SAMPLES = 5
        const val SLOW_CALIBRATION_SAMPLES = 20

        /**
         * Wait between the calibration erase write and the angle compensation write, returned by
         * getCallbackTimeoutMs.
         */
        private val CALIBRATION_DELAY_MS = TimeUnit.SECONDS.toMillis(4L)
        /**
         * Exposed through getSupportedVersion.
         */
        private val MIN_FIRMWARE_VERSION = Version("2.14")

        fun getSupportedVersion(): Version = MIN_FIRMWARE_VERSION

        fun getCallbackTimeoutMs(): Long {
            return CALIBRATION_DELAY_MS
        }
    }
}
