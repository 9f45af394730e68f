package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the BatteryMonitor, resolved on each call and never at construction. Qualifier
 * and parameters may be null and pass straight through to Koin.
 */
class BatteryManagerProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> BatteryMonitor {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): BatteryMonitor =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
