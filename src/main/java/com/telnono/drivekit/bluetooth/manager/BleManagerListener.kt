package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.model.BleManagerState
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.octokit.common.Version

/**
 * Hears the Bluetooth connection manager: its state, the devices in range, and what each
 * connection reports. Each call comes on the executor the listener subscribed with.
 */
interface BleManagerListener {

    /**
     * The manager sends this only when start or stop actually changes the state; a repeated call
     * sends nothing.
     */
    fun onBleManagerStateChanged(state: BleManagerState)

    /** Bluetooth was switched off on the phone */
    fun onBleManagerSwitchedOffSystemService()

    /** The tags in range, as last seen by a scan */
    fun onBleManagerProximityInfoUpdated(info: List<ProximityInfo>)

    /**
     * Sent once the link is up and before the connection starts pairing.
     */
    fun onBleManagerConnected(connection: BleConnection)

    /**
     * Also sent when the manager drops a connection itself: on stop, on Bluetooth off, on a
     * timeout or on request.
     */
    fun onBleManagerDisconnected(connection: BleConnection)

    fun onBleManagerPairingBegin(connection: BleConnection, device: DeviceInfo)

    /** A null error means the pairing succeeded */
    fun onBleManagerPairingEnd(connection: BleConnection, device: DeviceInfo, error: Throwable?)

    fun onBleManagerCalibrationBegin(connection: BleConnection, device: DeviceInfo)

    /** A null error means the calibration succeeded */
    fun onBleManagerCalibrationEnd(connection: BleConnection, device: DeviceInfo, error: Throwable?)

    /** The tag lost its calibration */
    fun onBleManagerCalibrationReset(connection: BleConnection, device: DeviceInfo)

    fun onBleManagerEventReceived(connection: BleConnection, event: DetectedEvent)

    fun onBleManagerAccelerationReceived(connection: BleConnection, acceleration: AccelerationSample)

    fun onBleManagerBatteryLowDetected(connection: BleConnection, batteryLevel: Int)

    fun onBleManagerCrashDetected(connection: BleConnection, type: CrashType)

    fun onBleManagerCrashDownloadBegin(connection: BleConnection, type: CrashType)

    fun onBleManagerCrashDownloadEnd(connection: BleConnection, crash: CrashEvent)

    /**
     * The only call with a default body, so a listener may leave download failures out.
     */
    fun onBleManagerCrashDownloadFailed(connection: BleConnection, crashType: CrashType, throwable: Throwable) {}

    fun onBleManagerFirmwareUpdateAvailableDetected(connection: BleConnection, version: Version)

    fun onBleManagerDeviceUpdateStateChanged(connection: BleConnection, state: UpdateState)

    /** [device] was forgotten because the backend forbids it */
    fun onBleManagerForgotForbiddenDevice(device: DeviceInfo)
}
