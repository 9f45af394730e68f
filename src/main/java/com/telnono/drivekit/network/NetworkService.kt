package com.telnono.drivekit.network

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.octokit.common.Version
import com.telnono.octokit.observers.ListenedBy

/**
 * Service that connects DriveKit SDK to the backend and syncs trips and devices with it.
 *
 * ### Interfaces
 *
 * | Implements                    | Description |
 * | ----------------------------- | ----------- |
 * | [ListenedBy]                  | Emits its events to [NetworkServiceListener]s                 |
 */
interface NetworkService : ListenedBy<NetworkServiceListener>  {

    /**
     * Current network service state.
     */
    val state: NetworkState

    /**
     * Headers used in the requests to the backend.
     */
    var additionalHTTPHeaders: Map<String, String>

    /**
     * Current configuration of this service.
     * It is set using [updateConfiguration] or [setConfiguration].
     */
    val registration: NetworkConfiguration

    /**
     * Access token of the logged in user.
     */
    val accessToken: String

    /**
     * Starts the service.
     */
    fun start()

    /**
     * Stops the service.
     */
    fun stop()

    /**
     * Sets the service configuration.
     */
    fun setConfiguration(configuration: NetworkConfiguration)

    /**
     * Update service configuration.
     *
     * @param configuration Network service params
     * @param callback invoked with the result of the update; in case of failure an exception will be provided
     */
    fun updateConfiguration(
        configuration: NetworkConfiguration,
        callback: (Result<Unit>) -> Unit
    )

    /**
     * Force refresh of the service configuration.
     * @param callback invoked with the result of the refresh
     */
    fun refreshConfiguration(callback: (Result<Unit>) -> Unit)

    /**
     * Upload an anomaly recorded during a trip.
     * @param anomaly the anomaly to upload
     * @param callback invoked with the result of the upload
     */
    fun reportAnomaly(anomaly: NetworkAnomaly, callback: (Result<Unit>) -> Unit)

    /**
     * Request the configuration update of a device.
     * @param device [DeviceInfo]
     * @param callback after completion the callback will be invoked with the [DeviceUpdateInfo].
     */
    fun requestDeviceConfig(
        device: DeviceInfo,
        firmwareVersion: Version,
        hardwareVersion: Version,
        callback: (Result<DeviceUpdateInfo>) -> Unit
    )

    /**
     * Update the name of a device
     * @param device DeviceUpdateInfo
     * @param name desired name
     * @param callback the method invokes callback after completion. In case of error an exception will be provided
     */
    fun renameDevice(device: DeviceUpdateInfo, name: String, callback: (Result<Unit>) -> Unit)

    /**
     * Download the firmware named by [sensor] to the file at [localUrl].
     * @param callback invoked with the result of the download
     */
    fun downloadFirmware(sensor: DeviceUpdateInfo, localUrl: String, callback: (Result<Unit>) -> Unit)

    /**
     * Registers the instance id of the current configuration with the logger and logs it, if it is set.
     */
    fun logInstanceId() {
        // Reads the configuration once, so the check and the calls below see the same value even
        // if the configuration is replaced meanwhile.
        val instanceId = registration.instanceId
        // Null and empty ids are both skipped, so the logger never gets an empty instance id and
        // nothing is logged.
        if (!instanceId.isNullOrEmpty()) {
            // The id is registered with the logger before the info line, so that line may already
            // carry it.
            Log.setSdkInstanceId(instanceId)
            Log.i("DriveKit instanceId: ${instanceId}", tag = LogTag.DRIVEKIT)
        }
    }

    /**
     * Logs the current configuration, if it is not empty.
     */
    fun logConfiguration() {
        // Takes a local copy of the configuration, so the emptiness check and the logged text
        // refer to the same object.
        val configuration = registration
        // An empty configuration is not logged at all; callers can call this before any
        // configuration is set without producing noise.
        if (!configuration.isEmpty) {
            Log.i("Loaded network configuration: $configuration", tag = LogTag.NETWORK)
        }
    }

}
