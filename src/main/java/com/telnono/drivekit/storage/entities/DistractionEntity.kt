package com.telnono.drivekit.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.drivekit.common.buildKey
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripType
import com.telnono.drivekit.network.implementation.ngp.model.toEventType
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.iso8601

@Entity(tableName = DistractionEntity.DISTRACTION_TYPE_KEY)
internal class DistractionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long? = null,
    remoteId: Long = -1,
    var tripId: Long,
    var type: DistractionType2,
    var duration: Long? = null,
    override var timestamp: Long,
    var state: EntityState = EntityState.UNSENT,
): TimeIdentifiable {
    // A negative remote id means none was given, so one is derived from the timestamp and type
    var remoteId: Long = if (remoteId < 0) {
        // This can read timestamp and type because constructor properties are initialised before
        // this body property.
        buildKey(priority = timestamp, ngpTripType = NgpTripType.DIST_EVENT, subType = type.toEventType())
    } else {
        remoteId
    }

    companion object {
        const val DISTRACTION_TYPE_KEY = "distraction"
    }

    /**
     * Null when duration is unknown. Otherwise it is the start plus the duration: a timestamp of
     * 1000 with a duration of 250 gives 1250.
     */
    val endTime: Long?
        get() = duration?.let { timestamp + it }

    override fun toString(): String =
        "DistractionEntity(" +
            "id=$id, " +
            "remoteId=$remoteId, " +
            "tripId=$tripId, " +
            "type=$type, " +
            "duration=$duration, " +
            "timestamp=${timestamp.iso8601}, " +
            "state=$state)"
}
