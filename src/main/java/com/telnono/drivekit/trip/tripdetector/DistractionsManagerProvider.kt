package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.distractions.manager.DistractionManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the DistractionManager, resolved on each call and never at construction.
 * Qualifier and parameters pass straight through to Koin, and either may be null.
 */
class DistractionsManagerProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> DistractionManager {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): DistractionManager =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
