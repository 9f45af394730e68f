/*
 * Koin definition that ignores its scope and parameters and builds a new BeaconRangingManager;
 * registered as scoped, it gives one per DriveKit scope.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.manager.BeaconRangingManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BluetoothManagerProvider : (Scope, ParametersHolder) -> BeaconRangingManager {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): BeaconRangingManager {
        return BeaconRangingManager()
    }
}
