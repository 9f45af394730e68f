package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.repository.DistractionRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the DistractionRepository, so the binding is resolved only when invoked, never at
 * construction. Each call resolves again and leaves any caching to the Koin definition.
 */
class DistractionRepositoryProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> DistractionRepository {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): DistractionRepository =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
