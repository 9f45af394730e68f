/*
 * Defines the Room table row for one location fix tied to a trip, holding position, altitude,
 * accuracies, bearing, speed, uptime and wall-clock time, plus validity, processing and send-state
 * flags. Optional readings default to -1 to mark them as absent. Both flags default to true and
 * state to UNSENT.
 */
package com.telnono.drivekit.storage.entities

import android.os.SystemClock
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.drivekit.common.Coordinate
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.iso8601

/**
 * The table name comes from the companion constant so other code can refer to the same name.
 */
@Entity(
        tableName = LocationEntity.TABLE_NAME)
/**
 * The systemUptime default calls SystemClock.elapsedRealtime() each time an object is built, so
 * leaving it out stamps the moment of construction rather than the moment of the fix.
 */
class LocationEntity(
        @PrimaryKey(autoGenerate = true)
        val id: Long? = null,
        var tripId: Long,
        var latitude: Double,
        var longitude: Double,
        var altitude: Double,
        var horizontalAccuracy: Float = -1f,
        var verticalAccuracy: Float = -1f,
        var bearing: Float = -1f,
        var bearingAccuracy: Float = -1f,
        var speed: Float = -1f,
        var speedAccuracy: Float = -1f,
        var systemUptime: Long = SystemClock.elapsedRealtime(),
        override var timestamp: Long,
        var valid: Boolean = true,
        var processed: Boolean = true,
        var state: EntityState = EntityState.UNSENT
) : TimeIdentifiable {
    // Computed on each access, not stored
    val coordinates: Coordinate
        get() = Coordinate(latitude, longitude)

    // Timestamp is printed in ISO-8601 form
    override fun toString(): String {
        return "LocationEntity(id=$id, tripId=$tripId, latitude=$latitude, longitude=$longitude, altitude=$altitude" +
                ", horizontalAccuracy=$horizontalAccuracy, verticalAccuracy=$verticalAccuracy, bearing=$bearing" +
                ", bearingAccuracy=$bearingAccuracy, speed=$speed, speedAccuracy=$speedAccuracy" +
                ", systemUptime=$systemUptime, timestamp=${timestamp.iso8601}, valid=$valid" +
                ", processed=$processed, state=$state)"
    }

    companion object {
        const val TABLE_NAME: String = "location"
    }
}
