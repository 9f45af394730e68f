package com.telnono.drivekit.network

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.trip.model.Trip

/**
 * Receives the events emitted by [NetworkService].
 */
interface NetworkServiceListener {

    /**
     * [NetworkService] configuration is invalidated.
     */
    fun onNetworkServiceConfigurationInvalidated(newConfiguration: NetworkConfiguration) {}

    /**
     * Network service account is unauthorized.
     */
    fun onNetworkServiceUnauthorized(cause: Throwable) {}

    /**
     * Network service registration is corrupted.
     */
    fun onNetworkServiceRegistrationCorrupted(cause: Throwable) {}

    /**
     * Network service request is forbidden.
     */
    fun onNetworkServiceForbidden(userId: Long, cause: Throwable) {}

    /**
     * Network service received response for device that is forbidden.
     */
    fun onNetworkServiceReceivedDeviceForbidden(
        userId: Long,
        deviceId: String?,
        cause: Throwable
    ) {}

    /**
     * Network service account is expired.
     */
    fun onNetworkServiceAccountExpired(cause: Throwable) {}

    /**
     * Network service state has changed.
     */
    fun onNetworkServiceStateChanged(state: NetworkState) {}

    /**
     * Network service updated the remote id of [trip].
     */
    fun onNetworkRemoteTripIdUpdated(trip: Trip) {}

    /**
     * Network service successfully activated user with [userId].
     */
    fun onNetworkServiceUserActivated(userId: Long) {}

    /**
     * Network service successfully activated user [devices] with [userId].
     */
    fun onNetworkServiceUserDevicesActivated(devices: List<DeviceInfo>, userId: Long) {}

    /**
     * Network service successfully deactivated user [devices].
     */
    fun onNetworkServiceUserDevicesDeactivated(devices: List<DeviceInfo>) {}

    /**
     * Network service successfully synchronized user [devices].
     */
    fun onNetworkServiceUserDevicesSynchronized(devices: List<DeviceInfo>) {}
}
