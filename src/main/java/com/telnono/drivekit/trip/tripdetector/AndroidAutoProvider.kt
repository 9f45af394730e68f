package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the AndroidAutoService, resolved on each call and never at construction. A scoped
 * component uses its own scope instead of the root scope.
 */
class AndroidAutoProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> AndroidAutoService {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): AndroidAutoService =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
