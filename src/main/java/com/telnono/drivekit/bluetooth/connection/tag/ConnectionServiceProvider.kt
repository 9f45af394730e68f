package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.bluetooth.connection.ConnectionHandlerFactory
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a ConnectionHandlerFactory from the component's own scope when it has one, otherwise from the
 * root scope.
 */
internal class ConnectionServiceProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ConnectionHandlerFactory {

    /**
     * Resolution happens on every call, so each invocation asks Koin again.
     */
    override fun invoke(): ConnectionHandlerFactory = when (component) {
        is KoinScopeComponent -> component.scope.get(qualifier, parameters)
        else -> component.rootScope().get(qualifier, parameters)
    }
}
