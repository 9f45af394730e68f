/*
 * Koin definition building a new BleScanner while ignoring scope and parameters; registered as
 * scoped, it gives one per DriveKit scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.scanner.BleScanner
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BluetoothScannerFactory : (Scope, ParametersHolder) -> BleScanner {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): BleScanner {
        return BleScanner()
    }
}
