package com.telnono.drivekit.di

import com.telnono.drivekit.di.DriveKitDependencies.loadModules
import com.telnono.drivekit.di.DriveKitDependencies.unloadModules
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Koin modules of the components beyond storage, for DriveKitDependencies' application.
 */
internal object DriveKitModules {
    val tripModule = module { TripModule() }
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

    val driveKitModule = module { DriveKitModuleDefinition() }

    val externalSensorModule = module { with(NgpNetworkModule) { defineModule() } }
    val fakeApiModule = module { with(DroveuNetworkModule) { defineModule() } }
    val ngpModule = module { NgpNetworkModule2.defineModule(this) }

    /**
     * Loads the modules of the components beyond storage that start with DriveKit.
     */
    fun load() = loadModules(bluetoothModule, driveKitModule, tripModule, ngpModule)

    // Each loadOnly* call keeps one module of its group loaded and unloads the others.
    fun loadOnlyExternalSensor() {
        // Unload before load, so the two modules of a group never both define the same types at
        // once.
        unloadModules(ngpModule, fakeApiModule)
        loadModules(externalSensorModule)
    }

    fun loadOnlyFakeApi() {
        unloadModules(ngpModule, externalSensorModule)
        loadModules(fakeApiModule)
    }

    /**
     * ngpModule is loaded at start, so this pair is loaded before any loadOnly* call of its group.
     */
    fun loadOnlyNGP() {
        unloadModules(fakeApiModule, externalSensorModule)
        loadModules(ngpModule)
    }
}
