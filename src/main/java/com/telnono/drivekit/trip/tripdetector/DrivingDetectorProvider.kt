package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.drivingdetector.DrivingDetector
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the DrivingDetector, resolved on each call and never at construction. A missing
 * binding surfaces only when this provider is invoked.
 */
class DrivingDetectorProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> DrivingDetector {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): DrivingDetector =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
