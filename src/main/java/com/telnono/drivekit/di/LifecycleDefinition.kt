/*
 * Koin definition function that returns a new LifecycleMonitorImpl on each call; the scope and
 * parameters are not read.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.lifecycle.implementation.LifecycleMonitorImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LifecycleDefinition : (Scope, ParametersHolder) -> LifecycleMonitorImpl {
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): LifecycleMonitorImpl = LifecycleMonitorImpl()
}
