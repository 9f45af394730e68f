package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a TripOfflineDetector on each call, from the component's own scope when it has one and
 * from the root scope otherwise.
 */
internal class OfflineDetectorLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> TripOfflineDetector {
	
	override fun invoke(): TripOfflineDetector {
		return if (component is KoinScopeComponent) {
			component.scope.get(TripOfflineDetector::class, qualifier, parameters)
		} else {
			component.rootScope().get(TripOfflineDetector::class, qualifier, parameters)
		}
	}
}
