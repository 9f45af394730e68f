/*
 * Koin definition function that creates a new WatchdogManager on each invocation, without reading
 * the scope or any parameters supplied at resolution.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.watchdog.WatchdogManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WatchdogDefinition : (Scope, ParametersHolder) -> WatchdogManager {
    /**
     * Provides a new [WatchdogManager].
     *
     * @see WatchdogManager
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): WatchdogManager = WatchdogManager()
}
