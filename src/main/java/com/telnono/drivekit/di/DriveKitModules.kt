package com.telnono.drivekit.di

import com.telnono.drivekit.di.DriveKitDependencies.loadModules
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Koin modules of the components beyond storage, for DriveKitDependencies' application.
 */
internal object DriveKitModules {
    val bluetoothModule : Module = module {
        // These definitions live in the DriveKit scope: each is created once per scope instance
        // and dropped when closeScope() closes it.
        scope<DriveKit> {
            scoped(definition = BluetoothManagerFactory)
            scoped(definition = ScannerWrapperFactory)
            scoped(definition = BluetoothManagerProvider)
            scoped(definition = BluetoothScannerFactory)
            scoped(definition = BluetoothHelperFactory)
            scoped(definition = MultiDriverFactory)
        }
        // Factory definitions outside the scope give a new instance on every get.
        factory(definition = ConnectionFactory)
        factory(definition = ConnectionHandlerFactory)
    }

    val driveKitModule = module { DriveKitModuleDefinition(this) }

    /**
     * Loads the modules of the components beyond storage that start with DriveKit.
     */
    fun load() = loadModules(bluetoothModule, driveKitModule)
}
