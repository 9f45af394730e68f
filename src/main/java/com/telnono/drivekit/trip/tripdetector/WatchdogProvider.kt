package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.watchdog.WatchdogManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolution waits until first access. A KoinScopeComponent resolves from its own scope; any other
 * component resolves from the root scope.
 */
fun injectWatchdogManager(component: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Lazy<WatchdogManager> =
    lazy {
        if (component is KoinScopeComponent) {
            component.scope.get<WatchdogManager>(qualifier, parameters)
        } else {
            component.rootScope().get<WatchdogManager>(qualifier, parameters)
        }
    }
