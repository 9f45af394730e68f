package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.geofencing.GeofencingManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a GeofencingManager on each call, from the component's own scope when it has one and
 * from the root scope otherwise.
 */
internal class GeofencingLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> GeofencingManager {
	
	override fun invoke(): GeofencingManager {
		return if (component is KoinScopeComponent) {
			component.scope.get(GeofencingManager::class, qualifier, parameters)
		} else {
			component.rootScope().get(GeofencingManager::class, qualifier, parameters)
		}
	}
}
