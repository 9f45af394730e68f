package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.connection.ConnectionHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin factory definition: each get returns a new ConnectionHandler for the device and GattManager
 * given as parameters.
 */
internal object ConnectionHandlerFactory : (Scope, ParametersHolder) -> ConnectionHandler {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ConnectionHandler {
        return ConnectionHandler(parametersHolder.get(), parametersHolder.get())
    }
}
