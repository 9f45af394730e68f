/*
 * Keeps distraction records tied to trip ids through DistractionDao. Distraction and
 * DistractionType values are converted to their entity forms before each query, and rows are
 * mapped back to models. New distractions are saved as EntityState.UNSENT and can later be flagged
 * sent, either for one trip or with no trip given. Start and end times can be set per record.
 * endOngoingDistractions passes the current time with a list of types, and deleteInvalid hands
 * removal to the DAO's deleteOpen.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.toDistractionEntity
import com.telnono.drivekit.storage.entities.toDistractionModel
import com.telnono.drivekit.storage.entities.toDistractionTypeEntity
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.octokit.common.now
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal class DistractionRepositoryImpl : DistractionRepository, ScopedKoinComponent {
    private val dao by inject<DistractionDao>()

    override val scope: Scope
        get() = DriveKitDependencies.scope()

    override fun findDistraction(id: Long): Distraction? {
        return dao.findById(id)?.toDistractionModel()
    }

    override fun saveDistraction(distraction: Distraction, tripId: Long) {
        // Needs a non-null trip id, while updateTripId accepts null for an existing record.
        dao.insert(distraction.toDistractionEntity(tripId, EntityState.UNSENT))
    }

    override fun deleteDistractionsOfTypes(tripId: Long, types: List<DistractionType>) {
        // This overload passes the trip id with the types. The one without tripId passes only the
        // converted types.
        dao.deleteByTripAndTypes(tripId, types.map { it.toDistractionTypeEntity() })
    }

    override fun clearDistractions() {
        dao.deleteAll()
    }

    override fun countDistractions(tripId: Long): Int {
        return dao.countByTripId(tripId)
    }

    override fun markAllDistractionsSent() {
        // Unlike markDistractionsSent, no trip id is passed to the DAO here.
        dao.markAllSent()
    }

    override fun deleteDistractionsForTrip(tripId: Long) {
        dao.deleteByTripId(tripId)
    }

    override fun markDistractionsSent(tripId: Long) {
        dao.markSentByTripId(tripId)
    }

    override fun findDistractionsForTrip(tripId: Long): List<Distraction> {
        return dao.findAllByTripId(tripId).map { it.toDistractionModel() }
    }

    override fun deleteDistraction(id: Long) {
        dao.deleteById(id)
    }

    override fun deleteDistractionsOfTypes(types: List<DistractionType>) {
        dao.deleteByTypes(types.map { it.toDistractionTypeEntity() })
    }

    override fun updateTripId(id: Long, tripId: Long?) {
        dao.updateTripId(id, tripId)
    }

    override fun findDistractionOfType(tripId: Long, type: DistractionType): Distraction? {
        // Returns one model or null, and when several rows match, which one comes back is decided
        // by the DAO query.
        return dao.findByTripIdAndType(tripId, type.toDistractionTypeEntity())?.toDistractionModel()
    }

    override fun updateEndTime(id: Long, time: Long) {
        dao.updateEndTime(id, time)
    }

    override fun findDistractionsOfTypes(tripId: Long, types: List<DistractionType>): List<Distraction> {
        // The types are converted first, and each returned row is then mapped back, so the result
        // holds models and not entities.
        return dao.findByTripIdAndTypes(tripId, types.map { it.toDistractionTypeEntity() })
            .map { it.toDistractionModel() }
    }

    override fun updateStartTime(id: Long, time: Long) {
        dao.updateStartTime(id, time)
    }

    override fun endOngoingDistractions(types: List<DistractionType>) {
        // now() is read once, so the same timestamp is used as the limit for every listed type in
        // one DAO call.
        dao.fillDurationsForTypesUntil(now(), types.map { it.toDistractionTypeEntity() })
    }

    override fun deleteInvalid() {
        dao.deleteOpen()
    }
}
