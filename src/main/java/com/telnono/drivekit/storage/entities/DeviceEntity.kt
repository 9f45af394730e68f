/*
 * Defines the Room table row for a device, keyed by a string id. The flags default to false and
 * the versions to null when the constructor omits them. toString formats firstSeen and lastSeen
 * through iso8601 rather than printing raw numbers.
 */
package com.telnono.drivekit.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.octokit.common.Version
import com.telnono.octokit.extensions.iso8601

@Entity(tableName = DeviceEntity.DEVICE_TYPE_KEY)
internal class DeviceEntity(
    @PrimaryKey
    val id: String,
    var type: DeviceEntityType,
    var major: Int,
    var minor: Int,
    var macAddress: String,
    var proximityId: String?,
    var calibrated: Boolean = false,
    var activated: Boolean = false,
    var primary: Boolean = false,
    var firmware: Version? = null,
    var hardware: Version? = null,
    var firstSeen: Long,
    var lastSeen: Long
) {
    companion object {const val DEVICE_TYPE_KEY = "device"}
    override fun toString(): String =
        "DeviceEntity(" +
            "id='$id', " +
            "type=$type, " +
            "major=$major, " +
            "minor=$minor, " +
            "macAddress='$macAddress', " +
            "proximityId=$proximityId, " +
            "calibrated=$calibrated, " +
            "activated=$activated, " +
            "primary=$primary, " +
            "firmware=$firmware, " +
            "hardware=$hardware, " +
            "firstSeen=${firstSeen.iso8601}, " +
            "lastSeen=${lastSeen.iso8601})"
}
