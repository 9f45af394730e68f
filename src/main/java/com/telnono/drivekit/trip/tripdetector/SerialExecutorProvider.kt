package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.octokit.executors.SerialExecutor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the SerialExecutor, resolved on each call and never at construction. Whether
 * callers share one executor depends on the Koin definition.
 */
class SerialExecutorProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> SerialExecutor {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): SerialExecutor =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
