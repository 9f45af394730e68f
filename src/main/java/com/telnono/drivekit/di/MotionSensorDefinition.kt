/*
 * Koin definition function that produces a new DefaultMotionManager on every invocation; neither
 * the scope nor the parameters affect what is built.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.motion.sensor.implementation.DefaultMotionManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MotionSensorDefinition : (Scope, ParametersHolder) -> DefaultMotionManager {
    /**
     * Provides a new [DefaultMotionManager].
     *
     * @see DefaultMotionManager
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): DefaultMotionManager = DefaultMotionManager()
}
