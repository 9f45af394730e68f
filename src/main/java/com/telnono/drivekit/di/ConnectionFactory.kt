package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.connection.ConnectionHandler2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin factory definition: each get returns a new ConnectionHandler2, with no parameters used.
 */
internal object ConnectionFactory : (Scope, ParametersHolder) -> ConnectionHandler2 {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ConnectionHandler2 {
        return ConnectionHandler2()
    }
}
