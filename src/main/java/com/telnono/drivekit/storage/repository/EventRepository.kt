package com.telnono.drivekit.storage.repository

import com.telnono.drivekit.eventdetector.model.DetectedEvent

interface EventRepository {

    /**
     * driverUid and tripId may both be null.
     */
    fun addEvent(event: DetectedEvent, driverUid: String?, tripId: Long?)

    fun addEvents(events: List<DetectedEvent>, driverUid: String?, tripId: Long?)

    /**
     * Nullable, because no event may have this id.
     */
    fun getEvent(id: Long): DetectedEvent?

    fun getEventsByTrip(tripId: Long): List<DetectedEvent>

    fun countEventsByTrip(tripId: Long): Int

    fun deleteEvent(id: Long)

    /**
     * A null trip id deletes every event.
     */
    fun deleteEventsByTrip(tripId: Long?)

    /**
     * Closes the database the events are stored in; the next read or write opens it again.
     */
    fun close()
}
