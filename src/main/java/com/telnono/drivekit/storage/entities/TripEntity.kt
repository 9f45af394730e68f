/*
 * Defines the Room row for one trip, held in the "trip" table. It holds server and device
 * identity, the origin and end coordinates as separate nullable columns, and the start and end
 * times with a time zone id. It also holds connectivity type, drive mode, status, and send state.
 * Most fields are mutable vars with defaults, so only startTime must be supplied. The defaults are
 * remoteId -1, ONLINE, SENSOR, INVALID and UNSENT.
 */
package com.telnono.drivekit.storage.entities

import android.os.SystemClock
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.octokit.common.Version
import com.telnono.octokit.extensions.iso8601

/**
 * systemUptime defaults to SystemClock.elapsedRealtime(), evaluated each time the constructor runs
 * without that argument. It is milliseconds since boot, so it resets on reboot. Like CrashEntity,
 * this is not a data class, so two instances with equal fields are not equal.
 */
@Entity(tableName = TripEntity.TRIP_TYPE_KEY)
internal class TripEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var entityId: Long? = null,
    var remoteId: Long = -1,
    var deviceId: String? = null,
    var deviceFw: Version? = null,
    var deviceBatteryLevel: Int? = null,

    var originLatitude: Double? = null,
    var originLongitude: Double? = null,

    var systemUptime: Long = SystemClock.elapsedRealtime(),

    var startTime: Long,
    var endTime: Long? = null,

    var timezoneId: String? = null,

    var type: ConnectivityEntity = ConnectivityEntity.ONLINE,

    var mode: DriveModeEntity = DriveModeEntity.SENSOR,

    /**
     * Indicates current trip status
     */
    var status: TripEntityStatus = TripEntityStatus.INVALID,

    /**
     * Indicates current state of the trip
     */
    var state: EntityState = EntityState.UNSENT,

    var version: Version? = null,
    var endLatitude: Double? = null,
    var endLongitude: Double? = null,
    var statusCode: Int? = null
) {
    companion object {
        internal const val TRIP_TYPE_KEY = "trip"
    }

    /**
     * version, endLatitude, endLongitude and statusCode are left out of this text. endTime prints
     * as null when unset, because of the safe call before iso8601.
     */
    override fun toString(): String =
        "TripEntity(" +
            "id=$entityId, remoteId=$remoteId, deviceId=$deviceId" +
            ", deviceFw=$deviceFw" +
            ", deviceBatteryLevel=$deviceBatteryLevel" +
            ", originLatitude=$originLatitude" +
            ", originLongitude=$originLongitude" +
            ", systemUptime=$systemUptime" +
            ", startTime=${startTime.iso8601}" +
            ", endTime=${endTime?.iso8601}" +
            ", timezoneId=$timezoneId" +
            ", type=$type" +
            ", mode=$mode" +
            ", status=$status" +
            ", state=$state" +
            ")"
}
