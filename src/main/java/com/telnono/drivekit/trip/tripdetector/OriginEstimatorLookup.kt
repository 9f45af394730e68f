package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.trip.triporiginestimator.implementation.TripOriginEstimator
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a TripOriginEstimator on each call, from the component's own scope when it has one and
 * from the root scope otherwise, with the given qualifier.
 */
internal class OriginEstimatorLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> TripOriginEstimator {

	override fun invoke(): TripOriginEstimator {
		return if (component is KoinScopeComponent) {
			component.scope.get(TripOriginEstimator::class, qualifier, parameters)
		} else {
			component.rootScope().get(TripOriginEstimator::class, qualifier, parameters)
		}
	}
}
