package com.telnono.drivekit.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telnono.octokit.extensions.iso8601

/**
 * A null source marks a transition with no prior state; it is read back as IDLE.
 */
@Entity(tableName = TripTransitionEntity.TRANSITION_TYPE_KEY)
internal class TripTransitionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long? = null,
    var tripId: Long,
    var source: TripEntityStatus? = null,
    var destination: TripEntityStatus,
    var event: TripEntityEvent,
    var timestamp: Long
) {
    companion object {
        const val TRANSITION_TYPE_KEY = "transition"
    }
    override fun toString(): String =
        "TripTransitionEntity(" +
            "id=$id, " +
            "tripId=$tripId, " +
            "source=$source, " +
            "destination=$destination, " +
            "event=$event, " +
            "timestamp=${timestamp.iso8601})"
}
