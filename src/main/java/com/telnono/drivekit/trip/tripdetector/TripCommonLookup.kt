package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.trip.common.TripConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a TripConfig on each call, from the component's own scope when it has one and from the
 * root scope otherwise.
 */
internal class TripCommonLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> TripConfig {

	override fun invoke(): TripConfig {
		return if (component is KoinScopeComponent) {
			component.scope.get(TripConfig::class, qualifier, parameters)
		} else {
			component.rootScope().get(TripConfig::class, qualifier, parameters)
		}
	}
}
