/*
 * Gets the ConnectionHandler from Koin each time it is invoked. Components with their own scope
 * resolve it there, and all others resolve it through the scope returned by rootScope().
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.connection.ConnectionHandler
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ConnectionKoinLazy(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ConnectionHandler {

    /**
     * Nothing is memoised, so repeated calls repeat the lookup. Any singleton behaviour comes from
     * the Koin definition, not from this class.
     */
    override fun invoke(): ConnectionHandler {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            component.rootScope().get(qualifier = qualifier, parameters = parameters)
        }
    }

}
