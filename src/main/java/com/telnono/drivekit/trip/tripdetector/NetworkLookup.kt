package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.network.NetworkService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a NetworkService on each call, from the component's own scope when it has one and from
 * the root scope otherwise.
 */
internal class NetworkLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> NetworkService {

	override fun invoke(): NetworkService {
		return if (component is KoinScopeComponent) {
			component.scope.get(NetworkService::class, qualifier, parameters)
		} else {
			component.rootScope().get(NetworkService::class, qualifier, parameters)
		}
	}
}
