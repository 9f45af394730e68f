/*
 * Koin definition function that constructs a new TripOfflineDetector each time it is called,
 * ignoring the scope and parameters Koin passes in.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object OfflineTripDetectorImplDefinition : (Scope, ParametersHolder) -> TripOfflineDetector {
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): TripOfflineDetector = TripOfflineDetector()
}
