package com.belmetor.jooyrcarsdk.modules.interfaces

import com.belmetor.jooyrcarsdk.modules.data.models.EventDistractionModel
import com.belmetor.jooyrcarsdk.modules.data.models.EventTripModel

/**
 * What the SDK tells the app: tag scans and connections, trips and their events, distractions,
 * and problems the app must act on. Calls come on the SDK's executor, not the main thread.
 */
interface BelmetorSDKHandler {

    fun onDeviceScanStarted()

    fun onDeviceScanFinished()

    fun onDeviceScanError()

    /**
     * The tag's id, as DriveKit gives it for the connection.
     */
    fun onDeviceConnected(serialNumber: String)

    fun onDeviceDisconnected(serialNumber: String)

    fun onDeviceConnectError(serialNumber: String, exception: Exception)

    fun onDeviceCalibrationStarted(serialNumber: String)

    fun onDeviceCalibrationFinished(serialNumber: String)

    fun onDeviceCalibrationError(serialNumber: String, exception: Exception)

    /**
     * Only the device id arrives; crash details are not passed.
     */
    fun onCrashEvent(deviceId: String)

    fun onFirmwareUpdateAvailable(serialNumber: String)

    fun onDeviceUpdateStateChanged(serialNumber: String)

    fun onTripStarted()

    /**
     * tripId is the trip's remote id, as text.
     */
    fun onTripStopped(tripId: String)

    /**
     * deviceId is the id of the connection the event came from.
     */
    fun onTripEvent(deviceId: String, event: EventTripModel)

    /** [action] is "begin", "end" or "discarded" */
    fun onDistractionEvent(action: String, event: EventDistractionModel)

    fun onMissingPermission(permission: String)

    fun onAuthenticationFailed()

    fun onAccountExpired()

    fun onFailureMakeActionForPowerSaving(message: String)

    fun onNoActionMakeActionForPowerSaving(message: String)

    fun onFailureMakeActionForProcessAutoStart(message: String)

    fun onNoActionMakeActionForProcessAutoStart(message: String)
}
