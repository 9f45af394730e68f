/*
 * Registers the Bluetooth components with Koin inside the scope tied to DriveKit, so they are
 * resolved through a DriveKit scope rather than the root. The scanners, managers and permission
 * checker are created once per scope and shared. The handler factory and connection handlers are
 * rebuilt on every request.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.bluetooth.BluetoothPermissionChecker
import com.telnono.drivekit.bluetooth.connection.ConnectionHandler
import com.telnono.drivekit.bluetooth.connection.ConnectionHandlerFactory
import com.telnono.drivekit.bluetooth.manager.BeaconRangingManager
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.multidriver.MultiDriverManager
import com.telnono.drivekit.bluetooth.multidriver.implementation.MultiDriverManagerImpl
import com.telnono.drivekit.bluetooth.scanner.BleScanner
import com.telnono.drivekit.bluetooth.scanner.scannerwrapper.BluetoothScanner
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.module.Module
import org.koin.dsl.bind

internal object BluetoothModule {
    /**
     * The definitions declared in this block can be resolved only through a scope of type
     * DriveKit.
     */
    fun configure(module: Module) = module.scope<DriveKit> {
        scoped { BluetoothConnectionManager() } bind BluetoothConnectionManager::class
        scoped { BluetoothScanner() } bind BluetoothScanner::class
        scoped { BeaconRangingManager() } bind BeaconRangingManager::class
        scoped { BleScanner() } bind BleScanner::class
        scoped { BluetoothPermissionChecker() } bind BluetoothPermissionChecker::class
        // Callers ask for the MultiDriverManager interface and receive the scope's
        // MultiDriverManagerImpl.
        scoped { MultiDriverManagerImpl() } bind MultiDriverManager::class
        // Because this is registered as a factory, each lookup yields a new
        // ConnectionHandlerFactory rather than one shared within the scope.
        factory { ConnectionHandlerFactory() } bind ConnectionHandlerFactory::class
        // Each resolution builds a new handler from two parameters that the caller supplies at
        // resolution time.
        factory { params -> ConnectionHandler(params.get(), params.get()) } bind ConnectionHandler::class
    }
}
