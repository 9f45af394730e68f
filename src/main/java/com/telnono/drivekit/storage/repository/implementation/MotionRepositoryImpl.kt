/*
 * Keeps motions and distances per trip id in two in-memory hash maps. One ReentrantReadWriteLock
 * guards both, and every method that touches them takes its write lock, reads included. Callers
 * add motions with addMotions, trim them by timestamp, mark a leading run as processed with
 * markMotionsSent, and drop one trip's data with removeMotions or everything with clear.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.ensureKey
import com.telnono.drivekit.motion.sensor.model.Motion
import com.telnono.drivekit.storage.dao.ConfigDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.storage.repository.MotionRepository
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import org.koin.core.component.inject
import org.koin.core.scope.Scope

/**
 * This is local motion storage.
 */
class MotionRepositoryImpl : ConfigurationProvider, ScopedKoinComponent, MotionRepository {
    override val configurationManager: ConfigurationManager
            by inject()

    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    /**
     * Copies the trip's motions into a fresh list under the lock, so callers can iterate it while
     * other threads change the map. The Motion objects themselves are shared, so a later
     * markMotionsSent shows through them. If the map still has no entry, the result is empty.
     */
    override fun getMotions(tripId: Long): List<Motion> {
        val result = mutableListOf<Motion>()
        return lock.write {
            motionsByTrip.ensureKey(tripId)
            val saved: List<Motion> = motionsByTrip[tripId] ?: emptyList()
            result.addAll(saved)
            return@write result
        }
    }

    /**
     * Only strictly earlier motions are removed. With timestamps 10, 20 and 30 and a cutoff of 20,
     * only 10 goes and 20 stays. removeMotionsAfter with the same cutoff drops only 30.
     */
    override fun removeMotionsBefore(tripId: Long, timestamp: Long) {
        lock.write {
            motionsByTrip.ensureKey(tripId)
            motionsByTrip[tripId]?.removeAll {
                val lesThen = it.timestamp < timestamp
                return@removeAll lesThen
            }
        }
    }

    override fun removeMotionsAfter(tripId: Long, timestamp: Long) {
        lock.write {
            motionsByTrip.ensureKey(tripId)
            motionsByTrip[tripId]?.removeAll {
                val grater = it.timestamp > timestamp
                return@removeAll grater
            }
        }
    }

    override fun clear() {
        lock.write {
            motionsByTrip.clear()
            distanceByTrip.clear()
        }
    }

    override fun removeMotions(tripId: Long) {
        lock.write {
            motionsByTrip.remove(tripId)
            distanceByTrip.remove(tripId)
        }
    }

    override fun onStop() {
    }

    /**
     * Overwrites any earlier distance stored for the trip.
     */
    override fun insertDistance(tripId: Long, distance: Double) {
        lock.write {
            distanceByTrip[tripId] = distance
        }
    }

    override fun addMotions(motions: List<Motion>, tripId: Long) {
        lock.write {
            motionsByTrip.ensureKey(tripId)
            motionsByTrip[tripId]?.addAll(motions)
        }
    }

    /**
     * Sets processed on each motion in stored order until the first one whose timestamp is at or
     * past the cutoff. Because forEach and write are inline, that return leaves the whole method,
     * and the write lock is still released. For timestamps 5, 15 and 8 with a cutoff of 10, only 5
     * is marked, since the walk stops at 15 before reaching 8.
     */
    override fun markMotionsSent(
        tripId: Long,
        processed: Boolean,
        timestamp: Long
    ) {
        lock.write {
            motionsByTrip[tripId]?.forEach {
                if (it.timestamp >= timestamp) return
                it.processed = processed
            }
        }
    }

    override fun hasMotions(tripId: Long): Boolean =
        lock.write {
            motionsByTrip.ensureKey(tripId)
            return@write motionsByTrip[tripId]?.isEmpty() == false
        }

    /**
     * True only when the trip has an entry holding at least one motion with processed false. With
     * no entry, null == false yields false.
     */
    override fun hasUnsentMotions(tripId: Long): Boolean =
        lock.write {
            motionsByTrip.ensureKey(tripId)
            return@write motionsByTrip[tripId]?.filterNot { it.processed }?.isEmpty() == false
        }


    val tripDao: ConfigDao by inject()

    private val motionDao: TripDao by inject()

    /**
     * HashMap is not thread-safe, so every access goes through lock.
     */
    private val motionsByTrip = HashMap<Long, MutableList<Motion>>()

    private val distanceByTrip = HashMap<Long, Double>()


    override val scope: Scope
        get() = DriveKitDependencies.scope()

    private val lock = ReentrantReadWriteLock()

}
