package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.motion.sensor.MotionSensor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a MotionSensor on each call, from the component's own scope when it has one and from
 * the root scope otherwise.
 */
internal class MotionSensorLookup(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?) : () -> MotionSensor {

	override fun invoke(): MotionSensor {
		return if (component is KoinScopeComponent) {
			component.scope.get(MotionSensor::class, qualifier, parameters)
		} else {
			component.rootScope().get(MotionSensor::class, qualifier, parameters)
		}
	}
}
