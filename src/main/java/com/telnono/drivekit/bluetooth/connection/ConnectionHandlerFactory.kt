package com.telnono.drivekit.bluetooth.connection

import com.telnono.drivekit.bluetooth.GattManager
import com.telnono.drivekit.bluetooth.manager.ConnectionKoinLazy
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope

/**
 * Makes the [ConnectionHandler] of a connection, from the DriveKit scope's definition.
 */
class ConnectionHandlerFactory : ScopedKoinComponent {

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    fun create(device: DeviceInfo, gattManager: GattManager): ConnectionHandler =
        ConnectionKoinLazy(this, null) { parametersOf(device, gattManager) }.invoke()
}
