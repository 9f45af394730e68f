package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.repository.LocationRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the LocationRepository, resolved on each call and never at construction.
 * Qualifier and parameters are passed through unchanged, and either may be null.
 */
class LocationRepositoryProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> LocationRepository {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): LocationRepository =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
