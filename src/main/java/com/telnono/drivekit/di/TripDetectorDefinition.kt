/*
 * Koin definition function that builds a new TripDetector on each invocation; how long an instance
 * lives is decided by the registration that uses it.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.trip.tripdetector.TripDetector
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TripDetectorDefinition : (Scope, ParametersHolder) -> TripDetector {
    /**
     * Provides a new [TripDetector].
     *
     * @see [TripDetector]
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): TripDetector = TripDetector()
}
