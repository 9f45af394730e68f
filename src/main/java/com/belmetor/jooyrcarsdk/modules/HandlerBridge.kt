/*
 * Turns DriveKit's trip, Bluetooth, distraction and network callbacks into calls on a
 * BelmetorSDKHandler, converting DriveKit types into the SDK's models and plain strings. A bridge
 * hears nothing until subscribe registers it with a DriveKit instance, and unsubscribe must be
 * given the same instance to stop it. Many callbacks are left empty. Several of those that forward
 * pass only a device id and drop the rest of the payload.
 */
package com.belmetor.jooyrcarsdk.modules

import com.belmetor.jooyrcarsdk.modules.data.models.EventDistractionModel
import com.belmetor.jooyrcarsdk.modules.data.models.EventTripModel
import com.belmetor.jooyrcarsdk.modules.interfaces.BelmetorSDKHandler
import com.telnono.drivekit.bluetooth.connection.BleConnection
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.model.BleManagerState
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.drivekit.distractions.manager.DistractionManagerListener
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.eventdetector.model.AccelerationSample
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.common.Version

/**
 * Hears DriveKit's listeners and tells [handler] what it reports; what DriveKit has no event for
 * is never called.
 */
internal class HandlerBridge(private val handler: BelmetorSDKHandler) :
    TripDetectorListener, BleManagerListener, DistractionManagerListener, NetworkServiceListener {

    /**
     * Trip detector events come on driveKit.executor. The other three listeners are registered
     * through DriveKit itself, and each cast chooses the subscribe overload for that listener
     * type.
     */
    fun subscribe(driveKit: DriveKit) {
        driveKit.scope.get<TripDetector>().subscribe(this, driveKit.executor)
        driveKit.subscribe(this as BleManagerListener)
        driveKit.subscribe(this as DistractionManagerListener)
        driveKit.subscribe(this as NetworkServiceListener)
    }

    /**
     * Undoes subscribe listener by listener. BelmetorSDK.JDriveKit.initialize calls it on the old
     * bridge before installing a new one, so a replaced handler stops hearing events.
     */
    fun unsubscribe(driveKit: DriveKit) {
        driveKit.scope.get<TripDetector>().unsubscribe(this)
        driveKit.unsubscribe(this as BleManagerListener)
        driveKit.unsubscribe(this as DistractionManagerListener)
        driveKit.unsubscribe(this as NetworkServiceListener)
    }

    /**
     * An Exception passes through unchanged. Any other Throwable, such as an Error, is wrapped, so
     * the handler always gets an Exception.
     */
    private fun Throwable.asException() = this as? Exception ?: Exception(this)

    // region TripDetectorListener

    override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) {}

    /**
     * The trip itself is not handed on; the handler only learns that one began.
     */
    override fun onTripStarted(trip: Trip) = handler.onTripStarted()

    override fun onTripNotStarted(trip: Trip) {}

    /**
     * The handler knows the trip only by its remoteId, turned into a string.
     */
    override fun onTripStopped(trip: Trip) = handler.onTripStopped(trip.remoteId.toString())

    override fun onTripLocationUpdated(location: Location, trip: Trip?) {}

    override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {}

    // The tag's events and crashes reach the handler from the Bluetooth manager below.
    override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) {}

    override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) {}

    // endregion

    // region BleManagerListener

    override fun onBleManagerStateChanged(state: BleManagerState) = when (state) {
        // The when is an expression, so it must cover every BleManagerState; a state added to that
        // enum stops this compiling until it is mapped.
        BleManagerState.RUNNING -> handler.onDeviceScanStarted()
        BleManagerState.IDLE -> handler.onDeviceScanFinished()
    }

    /**
     * The system Bluetooth service being switched off is reported as a scan error.
     */
    override fun onBleManagerSwitchedOffSystemService() = handler.onDeviceScanError()

    override fun onBleManagerProximityInfoUpdated(info: List<ProximityInfo>) {}

    /**
     * The connection's deviceId() is what the handler receives as serialNumber.
     */
    override fun onBleManagerConnected(connection: BleConnection) = handler.onDeviceConnected(connection.deviceId())

    override fun onBleManagerDisconnected(connection: BleConnection) = handler.onDeviceDisconnected(connection.deviceId())

    override fun onBleManagerPairingBegin(connection: BleConnection, device: DeviceInfo) {}

    /**
     * Only a failed pairing reaches the handler, keyed by the DeviceInfo id; a successful pairing
     * reports nothing here.
     */
    override fun onBleManagerPairingEnd(connection: BleConnection, device: DeviceInfo, error: Throwable?) {
        error?.let { handler.onDeviceConnectError(device.id, it.asException()) }
    }

    override fun onBleManagerCalibrationBegin(connection: BleConnection, device: DeviceInfo) =
        handler.onDeviceCalibrationStarted(device.id)

    /**
     * A calibration ends either as finished or as an error, never both.
     */
    override fun onBleManagerCalibrationEnd(connection: BleConnection, device: DeviceInfo, error: Throwable?) {
        if (error == null) handler.onDeviceCalibrationFinished(device.id)
        else handler.onDeviceCalibrationError(device.id, error.asException())
    }

    override fun onBleManagerCalibrationReset(connection: BleConnection, device: DeviceInfo) {}

    /**
     * Each tag event becomes an EventTripModel carrying the enum name of its type. The
     * acceleration samples below are not forwarded.
     */
    override fun onBleManagerEventReceived(connection: BleConnection, event: DetectedEvent) = handler.onTripEvent(
        connection.deviceId(),
        EventTripModel(event.type.name, event.timestamp, event.duration, event.startSpeed, event.endSpeed)
    )

    override fun onBleManagerAccelerationReceived(connection: BleConnection, acceleration: AccelerationSample) {}

    override fun onBleManagerBatteryLowDetected(connection: BleConnection, batteryLevel: Int) {}

    /**
     * Only the fact of a crash reaches the handler; the CrashType and the downloaded CrashEvent
     * are dropped.
     */
    override fun onBleManagerCrashDetected(connection: BleConnection, type: CrashType) = handler.onCrashEvent(connection.deviceId())

    override fun onBleManagerCrashDownloadBegin(connection: BleConnection, type: CrashType) {}

    override fun onBleManagerCrashDownloadEnd(connection: BleConnection, crash: CrashEvent) {}

    /**
     * The available firmware version is dropped; the handler gets just the device id.
     */
    override fun onBleManagerFirmwareUpdateAvailableDetected(connection: BleConnection, version: Version) =
        handler.onFirmwareUpdateAvailable(connection.deviceId())

    /**
     * Likewise, the new UpdateState is not passed on.
     */
    override fun onBleManagerDeviceUpdateStateChanged(connection: BleConnection, state: UpdateState) =
        handler.onDeviceUpdateStateChanged(connection.deviceId())

    override fun onBleManagerForgotForbiddenDevice(device: DeviceInfo) {}

    // endregion

    // region DistractionManagerListener

    private fun Distraction.toModel() = EventDistractionModel(type.name, timestamp, duration)

    /**
     * The three distraction callbacks share one handler method and are told apart by the action
     * string. Each one converts the Distraction with toModel.
     */
    override fun onDistractionManagerBegin(distraction: Distraction) = handler.onDistractionEvent("begin", distraction.toModel())

    override fun onDistractionManagerEnd(distraction: Distraction) = handler.onDistractionEvent("end", distraction.toModel())

    override fun onDistractionManagerDiscarded(distraction: Distraction) = handler.onDistractionEvent("discarded", distraction.toModel())

    // endregion

    // region NetworkServiceListener

    override fun onNetworkServiceUnauthorized(cause: Throwable) = handler.onAuthenticationFailed()

    /**
     * Both network failures drop their cause, so the handler learns nothing of why.
     */
    override fun onNetworkServiceAccountExpired(cause: Throwable) = handler.onAccountExpired()

    // endregion
}
