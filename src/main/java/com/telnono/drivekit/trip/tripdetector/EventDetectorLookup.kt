package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.eventdetector.EventDetector
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves an EventDetector on each call, from the component's own scope when it has one and from
 * the root scope otherwise, with the given qualifier and parameters.
 */
internal class EventDetectorLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> EventDetector {

	override fun invoke(): EventDetector {
		return if (component is KoinScopeComponent) {
			component.scope.get(EventDetector::class, qualifier, parameters)
		} else {
			component.rootScope().get(EventDetector::class, qualifier, parameters)
		}
	}
}
