/*
 * Defers looking up an NgpClient in Koin until the function is called, and reuses the qualifier
 * and parameters captured at construction on every lookup.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from the root scope otherwise.
private class AnalysisDaoProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?) : () -> NgpClient
{

    // The is-check smart-casts component so its scope is reachable; get infers NgpClient from the
    // declared return type, and a missing definition throws here, not at construction.
    override operator fun invoke(): NgpClient = if (component is KoinScopeComponent) component.scope.get(qualifier = qualifier, parameters = parameters) else ((rootScope(component)).get(qualifier = qualifier, parameters = parameters))

}
