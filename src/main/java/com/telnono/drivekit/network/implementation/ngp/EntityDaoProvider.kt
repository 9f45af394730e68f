/*
 * Resolves a DistractionDao on demand from Koin. The qualifier and parameters given at
 * construction are kept and reused, so every call repeats the same lookup.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.dao.DistractionDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from the root scope otherwise.
private class EntityDaoProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?) : () -> DistractionDao
{

    // The smart cast after the is-check exposes scope. The DistractionDao return type drives get's
    // inferred type, and a failed lookup throws when invoke runs rather than earlier.
    override operator fun invoke(): DistractionDao = if (component is KoinScopeComponent) component.scope.get(qualifier = qualifier, parameters = parameters) else ((rootScope(component)).get(qualifier = qualifier, parameters = parameters))

}
