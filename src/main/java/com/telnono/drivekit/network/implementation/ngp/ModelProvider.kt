/*
 * Wraps a Koin lookup of an NgpEventMapper in a function, so the mapper is fetched only when it is
 * first needed and each call repeats the lookup with the qualifier and parameters captured here.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from the root scope otherwise.
private class ModelProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?
) : () -> NgpEventMapper
{
    // The is-check smart-casts component to reach its scope and falls back to rootScope otherwise.
    // The NgpEventMapper return type fixes get's type argument, and missing bindings throw at
    // invoke.
    override operator fun invoke(): NgpEventMapper = if (component is KoinScopeComponent) component.scope.get(qualifier = qualifier, parameters = parameters) else ((rootScope(component)).get(qualifier = qualifier, parameters = parameters))

}
