/*
 * Defines the Room table row for one detected driving event: its activity type, mean and max
 * acceleration per axis, duration, start and end speed, time, and send state. Room generates the
 * id on insert when it is left null. The deviceId and tripId links are optional, and a new row
 * starts as UNSENT unless a state is passed.
 */
package com.telnono.drivekit.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.iso8601

/**
 * The table name comes from the companion constant, so other code can refer to the same name.
 */
@Entity(tableName = EventEntity.TABLE_NAME)
class EventEntity(
        @PrimaryKey(autoGenerate = true)
        val id: Long? = null,
        val deviceId: String? = null,
        var tripId: Long? = null,
        var type: ActivityType,

        // Mean values
        var meanValueX: Double,
        var meanValueY: Double,
        var meanValueZ: Double,

        // Max values
        var maxValueX: Double,
        var maxValueY: Double,
        var maxValueZ: Double,

        var duration: Long,
        var startSpeed: Double,
        var endSpeed: Double,

        override var timestamp: Long,
        var state: EntityState = EntityState.UNSENT
) : TimeIdentifiable {

    // Timestamp is printed in ISO-8601 form
    override fun toString(): String {
        return "EventEntity(id=$id, deviceId=$deviceId, tripId=$tripId, type=$type, meanValueX=$meanValueX" +
                ", meanValueY=$meanValueY, meanValueZ=$meanValueZ, maxValueX=$maxValueX, maxValueY=$maxValueY" +
                ", maxValueZ=$maxValueZ, duration=$duration, startSpeed=$startSpeed, endSpeed=$endSpeed" +
                ", timestamp=${timestamp.iso8601}, state=$state)"
    }

    companion object {
        const val TABLE_NAME: String = "event"
    }
}
