/*
 * Koin definition function that returns a new NgpNetworkService on every call and ignores the
 * scope and its parameters.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.implementation.ngp.NgpNetworkService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal data object NgpNetworkServiceFactory : (Scope, ParametersHolder) -> NgpNetworkService {
    override fun invoke(p1: Scope, p2: ParametersHolder): NgpNetworkService {
        return NgpNetworkService()
    }
}
