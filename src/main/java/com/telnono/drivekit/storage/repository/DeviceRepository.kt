/*
 * Declares device storage in terms of DeviceInfo and DeviceType and leaves the mapping to stored
 * rows to implementers. Its methods match DeviceDao's in number, order and parameters.
 */
package com.telnono.drivekit.storage.repository

import androidx.lifecycle.LiveData
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.octokit.common.Version

interface DeviceRepository {

    fun saveDevice(device: DeviceInfo)

    fun deleteAllDevices()

    fun findDeviceById(id: String): DeviceInfo?

    fun observeDevice(id: String): LiveData<DeviceInfo?>

    fun getAllDevices(): List<DeviceInfo>

    fun countDevices(): Int

    fun deleteDevice(id: String)

    fun findDeviceByMacAddress(macAddress: String): DeviceInfo?

    fun updateEnabled(id: String, enabled: Boolean)

    /**
     * Returns a list because several devices can share a type.
     */
    fun findDevicesByType(type: DeviceType): List<DeviceInfo>

    fun updateActive(id: String, active: Boolean)

    fun findDeviceByMajorMinor(major: Int, minor: Int): DeviceInfo?

    fun updateHardwareVersion(id: String, hardware: Version)

    fun updateLastSyncTime(id: String, timestamp: Long)

    fun updateConnected(id: String, connected: Boolean)

    fun updateFirmwareVersion(id: String, firmware: Version)

    fun updateLastConnectionTime(id: String, timestamp: Long)
}
