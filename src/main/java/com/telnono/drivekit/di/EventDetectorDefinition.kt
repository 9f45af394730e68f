/*
 * Koin definition function that builds a fresh SmaasEventDetector every time it is invoked,
 * ignoring both the scope and any parameters.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.eventdetector.implementation.SmaasEventDetector
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EventDetectorDefinition : (Scope, ParametersHolder) -> SmaasEventDetector {
    /**
     * Provides a new [SmaasEventDetector].
     *
     * @see SmaasEventDetector
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): SmaasEventDetector = SmaasEventDetector()
}
