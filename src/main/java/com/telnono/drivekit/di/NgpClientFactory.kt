/*
 * Koin definition function that returns a new NgpClient on every call and ignores the scope and
 * its parameters.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.implementation.ngp.NgpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal data object NgpClientFactory : (Scope, ParametersHolder) -> NgpClient {
    override fun invoke(p1: Scope, p2: ParametersHolder): NgpClient {
       return NgpClient()
    }
}
