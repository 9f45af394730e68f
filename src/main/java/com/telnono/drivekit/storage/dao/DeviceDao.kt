/*
 * Keeps one row per Bluetooth device, keyed by its string id. insert replaces an existing row with
 * the same id, lookups return null when nothing matches, and each update method rewrites one
 * column of one row while leaving the rest as stored. observeById returns LiveData that Room
 * re-queries when the device table changes, so callers can watch a device without polling.
 */
package com.telnono.drivekit.storage.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.DeviceEntity
import com.telnono.drivekit.storage.entities.DeviceEntityType
import com.telnono.octokit.common.Version

/**
 * Bluetooth devices by id. Enabled is stored in calibrated, active in activated and connected in
 * primary; the last sync time in lastSeen and the last connection time in firstSeen.
 */
@Dao
internal interface DeviceDao : RawQueryableDao<DeviceEntity> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: DeviceEntity)

    @Query("DELETE FROM device")
    fun deleteAll()

    @Query("SELECT * FROM device WHERE id = :id")
    fun findById(id: String): DeviceEntity?

    @Query("SELECT * FROM device WHERE id = :id")
    fun observeById(id: String): LiveData<DeviceEntity?>

    @Query("SELECT * FROM device")
    fun getAll(): List<DeviceEntity>

    @Query("SELECT COUNT(*) FROM device")
    fun count(): Int

    @Query("DELETE FROM device WHERE id = :id")
    fun deleteById(id: String)

    /**
     * Returns a single row; if several devices share a MAC address, the query does not fix which
     * one comes back.
     */
    @Query("SELECT * FROM device WHERE macAddress = :macAddress")
    fun findByMacAddress(macAddress: String): DeviceEntity?

    @Query("UPDATE device SET calibrated = :enabled WHERE id = :id")
    fun updateEnabled(id: String, enabled: Boolean)

    @Query("SELECT * FROM device WHERE type = :type")
    fun findByType(type: DeviceEntityType): List<DeviceEntity>

    @Query("UPDATE device SET activated = :active WHERE id = :id")
    fun updateActive(id: String, active: Boolean)

    /**
     * The same single-row rule as findByMacAddress applies to a shared major and minor pair.
     */
    @Query("SELECT * FROM device WHERE major = :major AND minor = :minor")
    fun findByMajorMinor(major: Int, minor: Int): DeviceEntity?

    @Query("UPDATE device SET hardware = :hardware WHERE id = :id")
    fun updateHardwareVersion(id: String, hardware: Version)

    @Query("UPDATE device SET lastSeen = :timestamp WHERE id = :id")
    fun updateLastSyncTime(id: String, timestamp: Long)

    /**
     * primary is an SQL keyword, hence the backquotes around the column name.
     */
    @Query("UPDATE device SET `primary` = :connected WHERE id = :id")
    fun updateConnected(id: String, connected: Boolean)

    @Query("UPDATE device SET firmware = :firmware WHERE id = :id")
    fun updateFirmwareVersion(id: String, firmware: Version)

    @Query("UPDATE device SET firstSeen = :timestamp WHERE id = :id")
    fun updateLastConnectionTime(id: String, timestamp: Long)
}
