/*
 * Registers the trip configuration and the offline trip detector helper as scoped singletons in
 * the DriveKit scope. Private functions serve as the definitions passed to Koin.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.tripofflinedetector.OfflineTripDetectorHelper
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind

internal object TripModule {
    fun configure(module: Module) = module.scope<DriveKit> {
        // The function references match Koin's (Scope, ParametersHolder) -> T definition shape.
        // Each is therefore called once per DriveKit scope, and its result is reused within that
        // scope.
        scoped<TripConfig>(definition = ::TripContextDefinition) bind TripConfig::class
        scoped<OfflineTripDetectorHelper>(definition = ::OfflineTripDetectorDefinition) bind OfflineTripDetectorHelper::class
    }

    /**
     * Provides a new [TripConfig].
     */
    private fun TripContextDefinition(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): TripConfig = TripConfig()

    /**
     * Provides a new [OfflineTripDetectorHelper].
     */
    private fun OfflineTripDetectorDefinition(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): OfflineTripDetectorHelper = OfflineTripDetectorHelper()
}
