/*
 * Fetches SharedPreferences from Koin only when invoked. It keeps the qualifier and parameters
 * supplied at construction and passes them unchanged to every resolution.
 */
package com.telnono.drivekit.network.implementation.ngp

import android.content.SharedPreferences
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from the root scope otherwise.
private class PreferencesProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?) : () -> SharedPreferences
{

    // Smart cast after the is-check gives access to scope, and plain components go through
    // rootScope. get infers SharedPreferences from the return type and throws here if nothing
    // matches.
    override operator fun invoke(): SharedPreferences = if (component is KoinScopeComponent) component.scope.get(qualifier = qualifier, parameters = parameters) else ((rootScope(component)).get(qualifier = qualifier, parameters = parameters))

}
