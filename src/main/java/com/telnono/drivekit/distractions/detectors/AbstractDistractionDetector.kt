/*
 * Records driver distractions against the ongoing trip and tells subscribed listeners about them;
 * concrete detectors build on it. startDistraction stores a new record under the trip found by
 * getOngoingTripId and then notifies listeners. stopDistraction writes the end time, reads the row
 * back and notifies with the stored version. A record counts as ongoing while its duration is
 * null. Repositories and configuration are resolved lazily, state goes through the shared lock,
 * and start and stop failures are logged rather than thrown.
 */
package com.telnono.drivekit.distractions.detectors

import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.component.KoinScopeComponent
import org.koin.core.scope.Scope
import org.koin.mp.KoinPlatformTools

/**
 * Base class for distraction detectors.
 *
 * Provides utility methods for tracking state of distractions and notifying listeners.
 *
 */
internal abstract class AbstractDistractionDetector : DistractionMonitor, ConfigurationProvider, ScopedKoinComponent {

    /**
     * Each read and write takes the lock on its own, so a check followed by a set is only atomic
     * when both run inside locked.
     */
    protected var state : DetectorState = DetectorState.IDLE
        get() { return lock.withLock { field } }
        set(value) { lock.withLock { field = value } }

    /**
     * The lock is reentrant, so code inside locked can still read or write state, which takes the
     * same lock again.
     */
    protected val lock : Lock = ReentrantLock()
    /**
     * Bound to lock, so await and signal on it must be called while lock is held.
     */
    protected val condition : Condition = lock.newCondition()

    /**
     * Runs the block under the same lock that guards state and condition, and returns its result.
     */
    protected fun <T> locked(block: () -> T): T = lock.withLock(block)

    /**
     * Resolved on first use: from this object's own scope when it is a KoinScopeComponent,
     * otherwise from the global Koin container.
     */
    override val configurationManager : ConfigurationManager by lazy(KoinPlatformTools.defaultLazyMode()) {
        if (this is KoinScopeComponent) {
            scope.get()
        } else {
            getKoin().get()
        }
    }

    /**
     * Resolved on first use in the same way as configurationManager.
     */
    protected val distractionRepository : DistractionRepository by lazy(KoinPlatformTools.defaultLazyMode()) {
        if (this is KoinScopeComponent) {
            scope.get()
        } else {
            getKoin().get()
        }
    }

    /**
     * Resolved on first use in the same way as configurationManager.
     */
    protected val tripRepository : TripRepository by lazy(KoinPlatformTools.defaultLazyMode()) {
        if (this is KoinScopeComponent) {
            scope.get()
        } else {
            getKoin().get()
        }
    }

    /**
     * Looked up once at construction and held weakly, so this detector does not keep the trip
     * detector alive; it can read as null later, which the stop methods check.
     */
    protected val tripDetector : TripDetector? by WeakReferenceDelegate(scope.get<TripDetector>())
    override val listeners = SubscriptionsBag<DistractionListener>();

    /**
     * Not cached: every access calls DriveKitDependencies.scope() again.
     */
    override val scope: Scope
        get() = DriveKitDependencies.scope()

    /**
     * Each read returns a copy, so callers that change it do not alter the instance kept by the
     * manager.
     */
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    /**
     * Read on every call, so isMonitored always reflects the current configuration.
     */
    fun getConfiguredDistractions(): List<DistractionType> {
        return configuration.monitoredDistractions
    }

    protected fun notifyDistractionBegin(distraction: Distraction) {
        // One copy is made and shared by all listeners, so later changes to the detector's own
        // object do not reach them.
        val snapshot = distraction.copy()
        listeners.forEachListener {
            it.onDistractionBegin(snapshot)
        }
    }

    protected fun notifyDistractionDiscarded(distraction: Distraction) {
        val snapshot = distraction.copy()
        listeners.forEachListener {
            it.onDistractionDiscarded(snapshot)
        }
    }

    protected fun notifyDistractionStopped(distraction: Distraction) {
        val snapshot = distraction.copy()
        listeners.forEachListener {
            it.onDistractionStopped(snapshot)
        }
    }

    @Throws(StorageException::class)
    protected fun getOngoingTripId(): Long {
        // The ongoing trip is taken to be the last ONLINE trip; no such trip, or one without an
        // identifier, ends in a StorageException.
        val trip = tripRepository.getLastTripByType(ConnectivityState.ONLINE)
            ?: throw StorageException.WriteFailure("no trip is ongoing")

        return trip.id
            ?: throw StorageException.ReadFailure("ongoing trip identifier is null")
    }

    @Throws(StorageException::class)
    protected fun findOngoingDistraction(type: DistractionType): Distraction? {
        val tripId = getOngoingTripId()
        // Returns the first record of this type with no duration, or null if there is none; throws
        // when there is no ongoing trip.
        return distractionRepository.findDistractionsOfTypes(tripId, listOf(type)).firstOrNull { it.duration == null }
    }

    @Throws(StorageException::class)
    protected fun findOngoingDistractions(types: List<DistractionType>): List<Distraction> {
        val tripId = getOngoingTripId()
        return distractionRepository.findDistractionsOfTypes(tripId, types).filter { it.duration == null }
    }

    /**
     * Checks if an ongoing distraction of the specified type exists.
     *
     * @param type the distraction type
     * @return `true` if an ongoing distraction of the specified type exists, `false` otherwise
     */
    protected fun hasOngoingDistraction(type: DistractionType): Boolean {
        // Any failure, including having no ongoing trip, is reported as false.
        return try {
            findOngoingDistraction(type) != null
        } catch (th: Throwable) {
            false
        }
    }

    protected fun isMonitored(type: DistractionType): Boolean {
        return getConfiguredDistractions().contains(type)
    }

    /**
     * Times are epoch milliseconds. Listeners are notified only after the save succeeds; if there
     * is no trip or the save fails, the error is logged and nobody is notified.
     */
    protected fun startDistraction(type: DistractionType, timeSource: Long = now()) {
        try {
            Log.i(
                "Starting distraction (type=$type), date=${timeSource.iso8601}",
                tag = LogTag.DISTRACTION
            )

            val tripId = getOngoingTripId()
            val ongoingDistraction = Distraction(type = type, timestamp = timeSource)
            distractionRepository.saveDistraction(ongoingDistraction, tripId)

            notifyDistractionBegin(ongoingDistraction)

        } catch (th: Throwable) {
            Log.e(
                "Starting distraction (type=$type) failed",
                tag = LogTag.DISTRACTION,
                throwable = th
            )
        }
    }

    protected fun stopDistraction(distraction: Distraction, timeSource: Long = now()) {
        try {
            val id = distraction.id
                ?: throw StorageException.ReadFailure("distraction identifier is null")

            // For example, a timestamp of 10_000 and a timeSource of 15_500 give 5_500 ms, which
            // is truncated to 5 s; the value is used only in the log line.
            val elapsedMillis = timeSource - distraction.timestamp
            val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)

            Log.i(
                "Ending distraction (type=${distraction.type}), date=${distraction.timestamp.iso8601}, duration=$elapsedSeconds)",
                tag = LogTag.DISTRACTION
            )

            // The row is read back after the update so listeners get the stored end time; if it
            // cannot be found, no notification is sent.
            distractionRepository.updateEndTime(id, timeSource)

            distractionRepository.findDistraction(id)?.also { endedDistraction ->
                notifyDistractionStopped(endedDistraction)
            }

        } catch (th: Throwable) {
            Log.e(
                "Ending distraction (type=${distraction.type}) failed",
                tag = LogTag.DISTRACTION,
                throwable = th
            )
        }
    }

    /**
     * During a trip session the open record is closed through stopDistraction, which notifies
     * listeners. Outside a session the repository ends all open records of this type directly, and
     * no listener is told.
     */
    protected fun stopOngoingDistraction(type: DistractionType) {
        val tripDetector = this.tripDetector
        if (tripDetector == null) {
            // Without a trip detector the method cannot tell which path applies, so nothing is
            // closed.
            Log.f(
                "Found null reference to trip detector in distraction detector",
                tag = LogTag.DISTRACTION
            )
            return
        }

        try {
            if (tripDetector.isInTripSession()) {
                val ongoingDistraction = findOngoingDistraction(type)
                if (ongoingDistraction != null) {
                    stopDistraction(ongoingDistraction)
                }
            } else {
                distractionRepository.endOngoingDistractions(listOf(type))
            }

        } catch (th: Throwable) {
            Log.e(
                "Failed to close ongoing distraction of type '$type'",
                tag = LogTag.DISTRACTION,
                throwable = th
            )
        }
    }

    protected fun stopOngoingDistractions(types: List<DistractionType>) {
        val tripDetector = this.tripDetector
        if (tripDetector == null) {
            Log.f(
                "Found null reference to trip detector in distraction detector",
                tag = LogTag.DISTRACTION
            )
            return
        }

        try {

            if (tripDetector.isInTripSession()) {
                // Each record is closed separately; stopDistraction logs its own failures, so one
                // failing record does not keep the rest open.
                findOngoingDistractions(types).forEach { ongoingDistraction ->
                    stopDistraction(ongoingDistraction)
                }

            } else {
                distractionRepository.endOngoingDistractions(types)
            }

        } catch (th: Throwable) {
            Log.e(
                "Failed to close ongoing distractions of types '$types'",
                tag = LogTag.DISTRACTION,
                throwable = th
            )
        }
    }

    @Deprecated("not used internaly anymore")
    override fun closeScope() {
        super.closeScope()
    }
}
