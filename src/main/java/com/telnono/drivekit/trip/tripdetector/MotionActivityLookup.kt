package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a MotionActivityProvider on each call, from the component's own scope when it has one
 * and from the root scope otherwise, with the given qualifier and parameters.
 */
internal class MotionActivityLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> MotionActivityProvider {

	override fun invoke(): MotionActivityProvider {
		return if (component is KoinScopeComponent) {
			component.scope.get(MotionActivityProvider::class, qualifier, parameters)
		} else {
			component.rootScope().get(MotionActivityProvider::class, qualifier, parameters)
		}
	}
}
