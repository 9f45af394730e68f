/*
 * Koin definition that ignores its scope and parameters and builds a new
 * BluetoothConnectionManager; registered as scoped, it gives one per DriveKit scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BluetoothManagerFactory : (Scope, ParametersHolder) -> BluetoothConnectionManager {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): BluetoothConnectionManager {
        return BluetoothConnectionManager()
    }
}
