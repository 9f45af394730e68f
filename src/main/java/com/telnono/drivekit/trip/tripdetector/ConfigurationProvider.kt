package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.configuration.ConfigurationManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The ConfigurationManager is fetched only when first read. It comes from the component's own
 * scope if it is scoped, else the root scope.
 */
fun injectConfigurationManager(component: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Lazy<ConfigurationManager> =
    lazy {
        if (component is KoinScopeComponent) {
            component.scope.get<ConfigurationManager>(qualifier, parameters)
        } else {
            component.rootScope().get<ConfigurationManager>(qualifier, parameters)
        }
    }
