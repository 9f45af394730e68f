/*
 * Koin definition that ignores its scope and parameters and builds a new BluetoothScanner;
 * registered as scoped, it gives one per DriveKit scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.BluetoothScanner
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScannerWrapperFactory : (Scope, ParametersHolder) -> BluetoothScanner {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): BluetoothScanner {
        return BluetoothScanner()
    }
}
