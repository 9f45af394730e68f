/*
 * Looks up the BluetoothPermissionChecker in Koin when invoked. A component that has its own scope
 * is asked through that scope, and any other component through the scope its rootScope() returns.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.BluetoothPermissionChecker
import com.telnono.drivekit.bluetooth.rootScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class BluetoothServiceKoinLazy(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> BluetoothPermissionChecker {

    /**
     * Nothing is cached here, so every call repeats the lookup. Whether the same instance comes
     * back depends on how Koin defines the checker. The qualifier and parameters are passed
     * through unchanged.
     */
    override fun invoke(): BluetoothPermissionChecker {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            component.rootScope().get(qualifier = qualifier, parameters = parameters)
        }
    }

}
