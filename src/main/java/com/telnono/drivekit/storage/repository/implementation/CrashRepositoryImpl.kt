/*
 * Stores and reads crash events through CrashDao, converting between CrashEvent models and
 * database entities with the toCrashEntity, toEventModel and toEntity mappers. New rows from
 * either save method are marked EntityState.UNSENT. close() shuts the Room database found in the
 * Koin scope.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.toCrashEntity
import com.telnono.drivekit.storage.entities.toEntity
import com.telnono.drivekit.storage.entities.toEventModel
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal class CrashRepositoryImpl : CrashRepository, ScopedKoinComponent {
    /**
     * Koin's inject is lazy, so the DAO is only resolved when a method first uses it, not when the
     * repository is built.
     */
    private val dao by inject<CrashDao>()

    override val scope: Scope
        get() = DriveKitDependencies.scope()

    override fun getAllCrashes(): List<CrashEvent> {
        return dao.getAll().map { it.toEventModel() }
    }

    override fun findCrashesForTrip(tripId: Long): List<CrashEvent> {
        return dao.findByTripId(tripId).map { it.toEventModel() }
    }

    override fun findCrash(id: Long): CrashEvent? {
        return dao.findById(id)?.toEventModel()
    }

    override fun saveCrash(crash: CrashEvent, devIdentifier: String?, tripId: Long?) {
        // devIdentifier and tripId may be null and are handed to the mapper as given.
        dao.insert(crash.toCrashEntity(devIdentifier, tripId, EntityState.UNSENT))
    }

    override fun saveCrashes(crashes: List<CrashEvent>, devIdentifier: String?, tripId: Long?) {
        dao.insertAll(crashes.map { it.toCrashEntity(devIdentifier, tripId, EntityState.UNSENT) })
    }

    override fun countCrashes(tripId: Long): Int {
        return dao.countByTripId(tripId)
    }

    override fun deleteCrash(id: Long) {
        dao.deleteById(id)
    }

    override fun deleteCrashesByType(type: CrashType?) {
        // A null type stays null through the safe call and reaches deleteByType unchanged.
        val entityType = type?.toEntity()
        dao.deleteByType(entityType)
    }

    override fun close() {
        // getOrNull returns null instead of throwing when no database is registered, and the
        // isOpen check skips a database that is already closed.
        scope.getOrNull<DriveKitRoomDatabase>()?.takeIf { it.isOpen }?.close()
    }
}
