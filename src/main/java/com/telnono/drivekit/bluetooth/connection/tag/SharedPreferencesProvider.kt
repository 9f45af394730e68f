/*
 * Resolves SharedPreferences through Koin, with an optional qualifier and lazily built parameters.
 * The lookup uses the component's own scope when it is a scope component, and otherwise the root
 * scope.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import android.content.SharedPreferences
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class SharedPreferencesProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SharedPreferences {
    /**
     * The scope is resolved again on every call, so each call sees the scope as it is at that
     * moment.
     */
    override fun invoke(): SharedPreferences = when (component) {
        is KoinScopeComponent -> component.scope.get(qualifier, parameters)
        else -> component.rootScope().get(qualifier, parameters)
    }
}
