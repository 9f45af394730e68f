/*
 * Koin definition function that returns a new TripOriginEstimator per call; the scope and
 * parameters are unused, so every resolution builds an identically constructed instance.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TripOriginEstimatorDefinition : (Scope, ParametersHolder) -> TripOriginEstimator {
    /**
     * Provides a new [TripOriginEstimator].
     *
     * @see [TripOriginEstimator]
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): TripOriginEstimator = TripOriginEstimator()
}
