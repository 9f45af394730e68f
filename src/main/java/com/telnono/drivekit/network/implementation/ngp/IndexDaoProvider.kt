/*
 * Provides a LocationDao through a deferred Koin lookup. The stored qualifier and parameters are
 * passed on every call, so each invoke resolves again using the same settings.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.dao.LocationDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from the root scope otherwise.
private class IndexDaoProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?) : () -> LocationDao
{

    // Scoped components use their own scope, and others use rootScope. get infers LocationDao from
    // the return type, and an unregistered definition makes this call throw.
    override operator fun invoke(): LocationDao = if (component is KoinScopeComponent) component.scope.get(qualifier = qualifier, parameters = parameters) else ((rootScope(component)).get(qualifier = qualifier, parameters = parameters))

}
