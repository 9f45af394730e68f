package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a MultiDriverManager on each call, from the component's own scope when it has one and
 * from the root scope otherwise, with the given qualifier.
 */
internal class MultiDriverLookup(
   private val component: KoinComponent,
   private val qualifier: Qualifier?,
   private val parameters: ParametersDefinition?
) : () -> MultiDriverManager {
	
	override fun invoke(): MultiDriverManager {
		return if (component is KoinScopeComponent) {
			component.scope.get(MultiDriverManager::class, qualifier, parameters)
		} else {
			component.rootScope().get(MultiDriverManager::class, qualifier, parameters)
		}
	}
}
