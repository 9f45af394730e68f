/*
 * Resolves the SerialExecutor from Koin when invoked. It uses the component's own scope when it
 * has one, and otherwise the scope rootScope() returns for the component.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.octokit.executors.SerialExecutor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExecutorKoinLazy(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SerialExecutor {

    /**
     * No instance is cached here, and the qualifier and parameters factory are forwarded unchanged
     * on every lookup.
     */
    override fun invoke(): SerialExecutor {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            component.rootScope().get(qualifier = qualifier, parameters = parameters)
        }
    }

}
