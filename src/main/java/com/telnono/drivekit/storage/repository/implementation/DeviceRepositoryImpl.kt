/*
 * Persists Bluetooth device records through DeviceDao, mapping DeviceInfo to entities on write and
 * back to DeviceInfo on read. saveDevice writes a whole record. The update methods each change one
 * field of the record picked by string id, such as the enabled, active or connected flags, the
 * firmware or hardware Version, or the sync and connection timestamps. Lookups by id, MAC address,
 * major and minor pair, or type return models. observeDevice gives a LiveData view of one device
 * that follows later changes.
 */
package com.telnono.drivekit.storage.repository.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.storage.dao.DeviceDao
import com.telnono.drivekit.storage.entities.toDeviceEntity
import com.telnono.drivekit.storage.entities.toDeviceModel
import com.telnono.drivekit.storage.entities.toEntity
import com.telnono.drivekit.storage.repository.DeviceRepository
import com.telnono.octokit.common.Version
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal class DeviceRepositoryImpl : DeviceRepository, ScopedKoinComponent {
    /**
     * Injected lazily, so the DAO is resolved the first time a method touches it.
     */
    private val dao by inject<DeviceDao>()

    override val scope: Scope
        get() = DriveKitDependencies.scope()

    override fun saveDevice(device: DeviceInfo) {
        dao.insert(device.toDeviceEntity())
    }

    override fun deleteAllDevices() {
        dao.deleteAll()
    }

    override fun findDeviceById(id: String): DeviceInfo? {
        // Returns null when the DAO finds no row for the id.
        return dao.findById(id)?.toDeviceModel()
    }

    override fun observeDevice(id: String): LiveData<DeviceInfo?> {
        // The androidx LiveData map runs the mapper on the main thread for each value the DAO
        // emits. A missing row arrives as null and is passed on as null rather than failing.
        return dao.observeById(id).map { it?.toDeviceModel() }
    }

    override fun getAllDevices(): List<DeviceInfo> {
        return dao.getAll().map { it.toDeviceModel() }
    }

    override fun countDevices(): Int {
        return dao.count()
    }

    override fun deleteDevice(id: String) {
        dao.deleteById(id)
    }

    override fun findDeviceByMacAddress(macAddress: String): DeviceInfo? {
        return dao.findByMacAddress(macAddress)?.toDeviceModel()
    }

    override fun updateEnabled(id: String, enabled: Boolean) {
        dao.updateEnabled(id, enabled)
    }

    override fun findDevicesByType(type: DeviceType): List<DeviceInfo> {
        // The DAO takes the entity form of the type, so the DeviceType is converted before the
        // query and each row is mapped back afterwards.
        return dao.findByType(type.toEntity()).map { it.toDeviceModel() }
    }

    override fun updateActive(id: String, active: Boolean) {
        dao.updateActive(id, active)
    }

    override fun findDeviceByMajorMinor(major: Int, minor: Int): DeviceInfo? {
        // Both values go to the DAO in one lookup, and null means no device came back for that
        // pair.
        return dao.findByMajorMinor(major, minor)?.toDeviceModel()
    }

    override fun updateHardwareVersion(id: String, hardware: Version) {
        // The Version is passed straight to the DAO with no conversion in this class.
        dao.updateHardwareVersion(id, hardware)
    }

    override fun updateLastSyncTime(id: String, timestamp: Long) {
        dao.updateLastSyncTime(id, timestamp)
    }

    override fun updateConnected(id: String, connected: Boolean) {
        dao.updateConnected(id, connected)
    }

    override fun updateFirmwareVersion(id: String, firmware: Version) {
        dao.updateFirmwareVersion(id, firmware)
    }

    override fun updateLastConnectionTime(id: String, timestamp: Long) {
        dao.updateLastConnectionTime(id, timestamp)
    }
}
