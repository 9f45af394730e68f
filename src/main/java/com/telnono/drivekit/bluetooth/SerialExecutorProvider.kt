/*
 * Supplies a SerialExecutor when invoked, resolving it from Koin on every call. The executor comes
 * from the component's own scope when it has one, and otherwise from the global container. The
 * qualifier and parameters are forwarded unchanged and may be null.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.octokit.executors.SerialExecutor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SerialExecutorProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<SerialExecutor> {

    override fun invoke(): SerialExecutor = component.run {

        val scopedSerialExecutor = if (this is KoinScopeComponent) {
            scope.get<SerialExecutor>(qualifier, parameters)
        } else {
            // no scope is bound to this component, so resolve from the root scope
            getKoin().get<SerialExecutor>(qualifier, parameters)
        }

        scopedSerialExecutor
    }
}
