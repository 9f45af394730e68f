/*
 * Koin definition function that creates a new DefaultSampleFrequencyDetector on each call,
 * independent of the scope and of any resolution parameters.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.motion.sensor.implementation.DefaultSampleFrequencyDetector
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MotionSensorFallbackDefinition : (Scope, ParametersHolder) -> DefaultSampleFrequencyDetector {
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): DefaultSampleFrequencyDetector = DefaultSampleFrequencyDetector()
}
