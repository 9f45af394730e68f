/*
 * Koin definition that ignores its scope and parameters and builds a new
 * BluetoothPermissionChecker; registered as scoped, it gives one per DriveKit scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.BluetoothPermissionChecker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BluetoothHelperFactory : (Scope, ParametersHolder) -> BluetoothPermissionChecker {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): BluetoothPermissionChecker {
        return BluetoothPermissionChecker()
    }
}
