/*
 * Stores detected driving events through an injected EventDao and reads them back as DetectedEvent
 * models. Every write converts the event to an entity that carries the given driver and trip ids
 * and the UNSENT state, so each newly added event starts unsent. Reads map stored entities back
 * with toEventModel. The DAO is resolved lazily from the Koin scope on first use, and close()
 * shuts that scope's Room database.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.toEventEntity
import com.telnono.drivekit.storage.entities.toEventModel
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.component.inject

class EventRepositoryImpl : EventRepository, ScopedKoinComponent {

    private val eventDao: EventDao by inject()

    override fun addEvent(
        event: DetectedEvent,
        driverUid: String?,
        tripId: Long?
    ) {

        eventDao.insert(
            event.toEventEntity(
                driverUid,
                tripId,
                EntityState.UNSENT
            )
        )
    }

    override fun addEvents(
        events: List<DetectedEvent>,
        driverUid: String?,
        tripId: Long?
    ) {

        eventDao.insertAll(
            events.map {
                it.toEventEntity(
                    driverUid,
                    tripId,
                    EntityState.UNSENT
                )
            }
        )
    }

    override fun getEvent(id: Long): DetectedEvent? {

        // Returns null when no row has this id, because the mapping runs only on an entity that
        // was found.
        return eventDao.findById(id)?.toEventModel()
    }

    override fun getEventsByTrip(tripId: Long): List<DetectedEvent> {

        return eventDao
            .findAllByTripId(tripId)
            .map { it.toEventModel() }
    }

    override fun countEventsByTrip(tripId: Long): Int {

        return eventDao.countByTripId(tripId)
    }

    override fun deleteEvent(id: Long) {

        eventDao.deleteById(id)
    }

    override fun deleteEventsByTrip(tripId: Long?) {

        // tripId may be null here and goes straight to the DAO, so the rows a null removes are set
        // by that query.
        eventDao.deleteAllEvents(tripId)
    }

    override fun close() {
        // getOrNull and the isOpen check make this a no-op when the scope holds no database or it
        // is already closed, so a repeated close call skips the second close.
        scope.getOrNull<DriveKitRoomDatabase>()?.takeIf { it.isOpen }?.close()
    }
}
