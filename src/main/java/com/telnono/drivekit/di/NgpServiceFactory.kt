/*
 * Koin definition that returns a new NgpClient on each call; scope and parameters are unused, so
 * the client takes nothing from the graph.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.implementation.ngp.NgpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val ngpServiceFactory: NgpServiceFactory by lazy { NgpServiceFactory() }

internal class NgpServiceFactory : (Scope, ParametersHolder) -> NgpClient {

    override fun invoke(
        _scope: Scope,
        _parameters: ParametersHolder
    ): NgpClient = NgpClient()

}
