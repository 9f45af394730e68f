/*
 * Looks up the ConfigurationManager in Koin on demand. It goes through the component's own scope
 * when the component is a KoinScopeComponent, and through the scope from rootScope() otherwise.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.configuration.ConfigurationManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ConfigurationKoinLazy(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ConfigurationManager {

    /**
     * No result is kept, so each invoke performs a fresh lookup. The optional qualifier and
     * parameters factory are forwarded unchanged, so a null means none is given.
     */
    override fun invoke(): ConfigurationManager {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            component.rootScope().get(qualifier = qualifier, parameters = parameters)
        }
    }

}
