package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryManager
import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.model.BleManagerState
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.isBluetoothEnabled
import com.telnono.drivekit.configuration.isEventDetectionEnabled
import com.telnono.drivekit.configuration.isGeofencingEnabled
import com.telnono.drivekit.configuration.isMotionActivityEnabled
import com.telnono.drivekit.configuration.isMotionSensorEnabled
import com.telnono.drivekit.configuration.isMultiDriverEnabled
import com.telnono.drivekit.configuration.isOfflineDetectionEnabled
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationFrequency
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.storage.repository.BatteryRepository
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.observers.ListenedBy
import org.koin.core.component.inject
import java.util.TimerTask

/**
 * Detects trip start and stop from Bluetooth, configuration, geofencing and motion callbacks
 * and forwards detected events.
 */
internal class TripDetector :
    ScopedKoinComponent,
    ListenedBy<TripListener>,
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
     * Holds the timer task that is still waiting to run, or null when none is pending.
     */
    var pendingTimerTask: TimerTask? = null
    /**
     * Device last recorded as connected. onBleManagerStateChanged uses it to choose between
     * forwarding the sample window and reconnecting stored devices.
     */
    var connectedDevice: DeviceInfo? = null

    private val executor: Lazy<SerialExecutor> = inject()

    private val batteryManager: Lazy<BatteryManager> = inject()
    private val bluetoothManager: Lazy<BluetoothConnectionManager> = inject()
    private val eventDetector: Lazy<EventDetector> = inject()
    private val geofencingManager: Lazy<GeofencingManager> = inject()
    private val activityRecognizer: Lazy<MotionActivityProvider> = inject()
    private val motionSensor: Lazy<MotionSensor> = inject()
    private val multiDriverManager: Lazy<MultiDriverManager> = inject()
    private val tripConfig: Lazy<TripConfig> = inject()
    private val offlineDetector: Lazy<TripOfflineDetector> = inject()
    private val batteryRepository: Lazy<BatteryRepository> = inject()
    private val crashRepository: Lazy<CrashRepository> = inject()
    private val eventRepository: Lazy<EventRepository> = inject()
    private val locationRepository: Lazy<LocationRepository> = inject()
    /**
     * Owns the current TripState. Every handler below checks stateMachine.state before it calls a
     * check* transition.
     */
    private var stateMachine: TripDetector2 = TripDetector2(this)

    override fun onBleManagerBatteryLowDetected(connection: BleConnection, batteryLevel: Int) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerCalibrationBegin(connection: BleConnection, device: DeviceInfo) {
        // Calibration only matters while a trip is possible or active. It also only matters for
        // the device that owns the current trip, so another device's calibration never ends the
        // trip.
        if (!stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) return
        if (connection.device.address == currentTrip?.deviceAddress) {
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
        // A calibration reset is treated like a calibration start. Either one stops the trip
        // belonging to this device.
        if (!stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) return
        if (connection.device.address == currentTrip?.deviceAddress) {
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
        // Read currentTrip once, so the save and the publish below both refer to the same trip.
        val trip = currentTrip
        val tripId = trip?.id

        // A crash is tied to a trip only when there is a trip with an id and the crash falls
        // inside it. Otherwise it is still published, just without a trip.
        if (trip != null && tripId != null && isCrashInTrip(trip, crash)) {
            try {
                crashRepository.value.save(crash, connection.device.deviceId, tripId)
            } catch (ex: Throwable) {
                // A failed save is only logged. The crash is still published below.
                Log.w("Failed to save event $crash", throwable = ex, tag = LogTag.BLUETOOTH)
            }
            publishCrashDetected(crash, connection.device, trip)
        } else {
            publishCrashDetected(crash, connection.device)
        }
    }

    override fun onBleManagerDeviceUpdateStateChanged(connection: BleConnection, state: UpdateState) {
        // Only the start of an update ends the trip. Later update states are ignored, so checkStop
        // runs once per update.
        if (state !is UpdateState.StartingState) return
        if (!stateMachine.state.oneOf(TripState.POSSIBLE_START, TripState.TRIP, TripState.POSSIBLE_STOP)) return
        if (connection.device.address == currentTrip?.deviceAddress) {
            checkStop(TripEvent.DEVICE_FOTA)
        }
    }

    override fun onBleManagerDisconnected(connection: BleConnection) {
        // Disconnects from uncalibrated devices are ignored, as are disconnects from devices other
        // than the trip's own device.
        if (!connection.device.calibrated) return
        if (connection.device.address != currentTrip?.deviceAddress) return

        when (stateMachine.state) {
            // A tentative trip stops at once. An active TRIP only moves to POSSIBLE_STOP, so a
            // short disconnect can still resume it.
            TripState.POSSIBLE_START, TripState.POSSIBLE_STOP -> checkStop(TripEvent.DEVICE_DISCONNECTED)
            TripState.TRIP -> checkPossibleStop(TripEvent.DEVICE_DISCONNECTED)
            else -> Unit
        }
    }

    override fun onBleManagerEventReceived(connection: BleConnection, event: DetectedEvent) {
        // Events from devices without calibration enabled are dropped entirely. They are neither
        // saved nor published.
        if (!connection.device.isCalibrationEnabled) return

        val speedEvent = event.type.oneOf(
            EventType.ACCELERATION, EventType.BRAKING, EventType.CORNERING, EventType.DRIVE
        )
        // An event can start a trip only if it is a motion-type event and its timestamp falls
        // within resumeWindowMillis. It must also arrive while the connection is not busy.
        val veryRecentEvent = !event.timestamp.isOlderThan(tripConfig.value.resumeWindowMillis)
        val canStartByDev = speedEvent && veryRecentEvent && !connection.isBusy

        // Snapshot the trip before any state transition, so the save, the publish and the PARK
        // check all use the trip as it was when the event arrived.
        val trip = currentTrip
        val tripId = trip?.id
        var startedByDevice = false

        if (stateMachine.state == TripState.IDLE && canStartByDev) {
            checkPossibleStart(if (event.type == EventType.DRIVE) TripEvent.DRIVE else TripEvent.DEVICE_EVENT)
            // Record whether this event actually moved the state to POSSIBLE_START.
            // checkPossibleStart may decline the transition.
            startedByDevice = stateMachine.state == TripState.POSSIBLE_START
        } else if (stateMachine.state == TripState.POSSIBLE_STOP &&
            trip != null &&
            event.type == EventType.DRIVE &&
            connection.device.deviceId == trip.deviceId &&
            event.timestamp >= trip.startTime
        ) {
            checkPossibleStart2(TripEvent.DRIVE)
        }

        // An event that just started the trip counts as strong enough to attach to the trip
        // without the isEventStrongEnough check.
        val isStrongDeviceEvent = canStartByDev && startedByDevice
        if (trip != null && tripId != null && (isStrongDeviceEvent || isEventStrongEnough(trip, event))) {
            try {
                eventRepository.value.save(event, connection.device.deviceId, tripId)
            } catch (ex: Throwable) {
                // Save failures are only logged, so the event is still published.
                Log.w("Failed to save event ${event.type}", throwable = ex, tag = LogTag.BLUETOOTH)
            }
            publishEventDetected(event, connection.device, trip)
        } else {
            publishEventDetected(event, connection.device)
        }

        // PARK is handled after saving and publishing, so the park event is recorded against the
        // trip before the trip stops.
        if (event.type == EventType.PARK) {
            // A PARK from another device, or one stamped before the trip started, leaves the trip
            // alone.
            if (trip == null || connection.device.deviceId != trip.deviceId || event.timestamp < trip.startTime) return

            when (stateMachine.state) {
                // As with a disconnect, tentative states stop directly and TRIP passes through
                // POSSIBLE_STOP.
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
        // A completed pairing resumes the trip only for a calibrated device that matches the
        // trip's device, and only while the trip is in POSSIBLE_STOP.
        if (!connection.device.calibrated) return
        if (stateMachine.state == TripState.POSSIBLE_STOP && connection.device.address == currentTrip?.deviceAddress) {
            checkPossibleStart2(TripEvent.DEVICE_CONNECTED)
        }
    }

    override fun onBleManagerProximityInfoUpdated(info: List<ProximityInfo>) {
        // Intentionally left unhandled.
    }

    override fun onBleManagerStateChanged(state: BleManagerState) {
        // Only the transition into RUNNING acts.
        if (state != BleManagerState.RUNNING) return
        // With a known device, the sample window is forwarded. Without one, stored devices are
        // reconnected, but only in ASSISTED mode.
        connectedDevice?.also { forwardSampleWindow(historyDays = tripConfig.value.historyDays) }
            ?: run {
                if (copyConfiguration().mode == ConfigurationMode.ASSISTED) {
                    bluetoothManager.value.connectStoredDevices()
                }
            }
    }

    override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
        // Each flag is true only on an actual change between the old and new configuration. A
        // setting that stays on or stays off triggers no start, stop, subscribe or unsubscribe.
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

        if (geofencingEnabled) {
            // Subscribe before start, so that callbacks raised by start reach this listener. On
            // disable, unsubscribe comes first, so no callbacks arrive during stop.
            geofencingManager.value.subscribe(this, executor.value)
            geofencingManager.value.start()
            // Enabling geofencing also schedules a stop check.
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
                locationRepository.value.markProcessed(true)
            } catch (ex: Throwable) {
                Log.e("Failed to mark processed locations due to configuration change", throwable = ex, tag = LogTag.TRIP)
            }
        }

        if (motionActivityEnabled) {
            activityRecognizer.value.subscribe(this, executor.value)
            activityRecognizer.value.start()
        } else if (motionActivityDisabled) {
            activityRecognizer.value.unsubscribe(this)
            activityRecognizer.value.stop()
        }

        if (motionSensorEnabled) {
            motionSensor.value.subscribe(this, executor.value)
            // Enabling the motion sensor only subscribes to it. The sensor itself is started only
            // if a trip session is already running.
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
            bluetoothManager.value.subscribe(this, executor.value)
        } else if (bluetoothDisabled) {
            bluetoothManager.value.unsubscribe(this)
        }

        if (multiDriverEnabled) {
            multiDriverManager.value.subscribe(this, executor.value)
            multiDriverManager.value.start()
        } else if (multiDriverDisabled) {
            multiDriverManager.value.unsubscribe(this)
            multiDriverManager.value.stop()
        }

        // Changing the configuration mode ends any possible or active trip. An IDLE state is left
        // untouched.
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
        // Geofence exits drive detection only in AUTOMATIC trip detection mode.
        if (copyConfiguration().tripDetectionMode != TripDetectionMode.AUTOMATIC) return

        // In any state other than IDLE, the exit is ignored, so an active trip is not rechecked.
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
}
