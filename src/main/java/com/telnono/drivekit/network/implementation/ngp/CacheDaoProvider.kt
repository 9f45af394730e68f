/*
 * Supplies a SettingDao lazily through Koin, so nothing is resolved when the provider is built,
 * only each time it is invoked with the stored qualifier and parameters.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.dao.SettingDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from the root scope otherwise.
private class CacheDaoProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?) : () -> SettingDao
{

    // A KoinScopeComponent is asked through its own scope; any other component goes through
    // rootScope. get's type argument comes from the SettingDao return type, and a missing
    // definition throws at this call.
    override operator fun invoke(): SettingDao = if (component is KoinScopeComponent) component.scope.get(qualifier = qualifier, parameters = parameters) else ((rootScope(component)).get(qualifier = qualifier, parameters = parameters))

}
