package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.location.LocationManager2
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a LocationManager2 on each call, from the component's own scope when it has one and
 * from the root scope otherwise.
 */
internal class LocationLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> LocationManager2 {

	override fun invoke(): LocationManager2 {
		return if (component is KoinScopeComponent) {
			component.scope.get(LocationManager2::class, qualifier, parameters)
		} else {
			component.rootScope().get(LocationManager2::class, qualifier, parameters)
		}
	}
}
