package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.connection.ConnectionHandlerFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin factory definition: each get returns a new connection handler factory, with no parameters used.
 */
internal object ConnectionFactory : (Scope, ParametersHolder) -> ConnectionHandlerFactory {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ConnectionHandlerFactory {
        return ConnectionHandlerFactory()
    }
}
