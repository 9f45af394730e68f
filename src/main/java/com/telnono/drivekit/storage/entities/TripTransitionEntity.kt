package com.telnono.drivekit.storage.entities

import com.telnono.octokit.extensions.iso8601

/**
 * A null source marks a transition with no prior state; it is read back as IDLE.
 */
internal class TripTransitionEntity(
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
