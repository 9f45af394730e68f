/*
 * Stores a trip's state-machine transitions and reads them back, converting between state-machine,
 * model and database entity forms. Both onStateTransition and saveTransition turn a
 * StateTransition2 into a TripTransition and pass it to insertTransition, which adds the trip id
 * while building the entity. The DAO comes from the DriveKit Koin scope.
 */
package com.telnono.drivekit.storage.repository.implementation

import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.statemachine.StateTransition2
import com.telnono.drivekit.storage.dao.TransitionDao
import com.telnono.drivekit.storage.entities.toTransitionEntity
import com.telnono.drivekit.storage.entities.toTransitionModel
import com.telnono.drivekit.storage.repository.TransitionRepository
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.model.TripTransition
import com.telnono.drivekit.trip.model.toTripTransition
import org.koin.core.Koin
import org.koin.core.component.get
import org.koin.core.scope.Scope
import org.koin.mp.KoinPlatformTools

internal class TransitionRepositoryImpl : TransitionRepository, ScopedKoinComponent {

    /**
     * Lazy, so the DAO is looked up on first use rather than when the repository is constructed.
     */
    private val transitionDao = lazy(KoinPlatformTools.defaultLazyMode()) { get<TransitionDao>() }

    private fun getTransitionDao() = transitionDao.value

    /**
     * This is a getter, so every read fetches the current DriveKit scope instead of keeping one.
     */
    override val scope: Scope get() {
        return DriveKitDependencies.getDriveKitScope()
    }

    override fun getKoin(): Koin {
        return super<ScopedKoinComponent>.getKoin()
    }

    @Deprecated("not used internaly anymore")
    override fun closeScope() {
        super<ScopedKoinComponent>.closeScope()
    }

    override fun onStateTransition(transition: StateTransition2<TripState, TripEvent>, tripId: Long) {
        insertTransition(transition.toTripTransition(), tripId)
    }

    /**
     * Each stored entity is mapped back to a model; a trip with no rows yields an empty list.
     */
    override fun getTransitions(tripId: Long): List<TripTransition> = getTransitionDao().getTransitions(tripId).map { it.toTransitionModel() }

    /**
     * The trip id is attached only here, while building the entity, and the DAO insert's result is
     * returned as is.
     */
    override fun insertTransition(transition: TripTransition, tripId: Long) = getTransitionDao().insertTransition(transition.toTransitionEntity(tripId))

    override fun saveTransition(transition: StateTransition2<TripState, TripEvent>, tripId: Long) =
        insertTransition(transition.toTripTransition(), tripId)
}
