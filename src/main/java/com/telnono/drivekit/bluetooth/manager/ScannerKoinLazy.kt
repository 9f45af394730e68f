/*
 * Internal accessor that resolves the BluetoothScanner from Koin when invoked. It goes through the
 * component's own scope if it is a KoinScopeComponent, and otherwise through the scope from
 * rootScope().
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.BluetoothScanner
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ScannerKoinLazy(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> BluetoothScanner {

    /**
     * The scanner is not cached by this class. Each call repeats the lookup with the stored
     * qualifier and parameters.
     */
    override fun invoke(): BluetoothScanner {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            component.rootScope().get(qualifier = qualifier, parameters = parameters)
        }
    }

}
