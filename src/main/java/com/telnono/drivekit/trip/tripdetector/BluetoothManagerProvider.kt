package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the BluetoothConnectionManager, resolved on each call and never at construction.
 * A missing binding fails at invoke time through Koin's get.
 */
class BluetoothManagerProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> BluetoothConnectionManager {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): BluetoothConnectionManager =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
