/*
 * Koin definition function that returns a fresh NetworkClient on each invocation. Whether that
 * means one per app or one per scope depends on how it is registered.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.common.NetworkClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NetworkClientDefinition : (Scope, ParametersHolder) -> NetworkClient {
    /**
     * Provides a new [NetworkClient].
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): NetworkClient = NetworkClient()
}
