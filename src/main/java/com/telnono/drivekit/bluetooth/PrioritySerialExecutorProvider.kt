/*
 * Supplies a PrioritySerialExecutor when invoked, resolving it from Koin on every call, so the
 * Koin definitions decide whether instances are shared. A component with its own scope resolves
 * from that scope; any other component resolves from the global container. The qualifier and
 * parameters are passed through unchanged and may be null.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.octokit.executors.PrioritySerialExecutor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class PrioritySerialExecutorProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<PrioritySerialExecutor> {

    override fun invoke(): PrioritySerialExecutor = component.run {

        val scopedPrioritySerialExecutor = if (this is KoinScopeComponent) {
            scope.get<PrioritySerialExecutor>(qualifier, parameters)
        } else {
            // no scope is bound to this component, so resolve from the root scope
            getKoin().get<PrioritySerialExecutor>(qualifier, parameters)
        }

        scopedPrioritySerialExecutor
    }
}
