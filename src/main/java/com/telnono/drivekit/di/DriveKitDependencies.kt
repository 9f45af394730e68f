/*
 * Builds a standalone Koin application, kept apart from any global Koin context, and all lookups
 * go through getKoin. The modules are created as properties first. The application then starts
 * with the Bluetooth, core, trip, database, executor, API, NGP, preferences and storage modules.
 * Bluetooth singletons live in a scope typed by DriveKit, which getDriveKitScope opens on demand
 * and closeScope ends. The loadOnly* methods swap modules at runtime so that one module per group
 * stays loaded.
 */
package com.telnono.drivekit.di

import android.content.Context
import com.telnono.drivekit.shared.DriveKit
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.getScopeId
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.koinApplication
import org.koin.dsl.module

internal object DriveKitDependencies {
    const val PACKAGE_NAME = "com.telnono.drivekit"
    const val SECURE_PACKAGE_NAME = "com.telnono.drivekit.secure"

    val SECURE_QUALIFIER: Qualifier = named("SECURE")
    val PLAIN_QUALIFIER: Qualifier = named("PLAIN")

    val tripModule = module { TripModule.configure(this) }
    /**
     * Definitions inside scope<DriveKit> give one instance per DriveKit scope, kept until that
     * scope closes; the two factory definitions outside it give a new instance on each get.
     */
    val bluetoothModule : Module = module {
        scope<DriveKit> {
            scoped(definition = BluetoothManagerFactory)
            scoped(definition = ScannerWrapperFactory)
            scoped(definition = BluetoothManagerProvider)
            scoped(definition = BluetoothScannerFactory)
            scoped(definition = BluetoothHelperFactory)
            scoped(definition = MultiDriverFactory)
        }
        factory(definition = ConnectionFactory)
        factory(definition = ConnectionHandlerFactory)
    }

    val driveKitModule = module { DriveKitModuleDefinition(this) }

    val daoModule = module { DaoModule(this) }
    val databaseModule = module { DatabaseModule(this) }
    val externalSensorModule = module { with(NgpNetworkModule) { defineModule() } }
    val fakeApiModule = module { with(DroveuNetworkModule) { defineModule() } }
    val executorModule = module { with(ExecutorModule) { defineModule() } }
    val internalSensorModule = module { with(MigratorModule) { defineModule() } }
    val kineticGpsModule = module { DigitalDriver2Module.defineModule(this) }
    val apiModule = module { MigratorModule2.defineModule(this) }
    val ngpModule = module { NgpNetworkModule2.defineModule(this) }
    val preferencesModule = module { PreferencesModule.defineModule(this) }
    val storageModule = module { StorageModuleDefinition(this) }

    // Declared after the modules, as koinApplication {} reads them right away.
    var koinApplication: KoinApplication = koinApplication {
        // externalSensorModule, fakeApiModule, internalSensorModule and kineticGpsModule are not
        // loaded here; the loadOnly* methods add them later.
        modules(
            bluetoothModule,
            driveKitModule, tripModule, daoModule, databaseModule, executorModule, apiModule,
            ngpModule, preferencesModule, storageModule
        )
    }

    const val MAIN_DB_NAME = "main.db"
    const val MOTION_DB_NAME = "motion.db"

    fun getKoin(): Koin = koinApplication.koin
    /**
     * getScopeId is called on this object, so every call asks for the same scope id and reuses one
     * scope until it is closed; the DriveKit type qualifier matches the scope<DriveKit> block, so
     * its scoped definitions resolve here.
     */
    fun getDriveKitScope(): Scope = getKoin().getOrCreateScope(getScopeId(), TypeQualifier(DriveKit::class))

    fun scope(): Scope = getDriveKitScope()

    /**
     * The SDK's own settings are kept in the plain preferences.
     */
    val preferencesQualifier: Qualifier get() = PLAIN_QUALIFIER

    fun getPlainQualifier(): Qualifier = PLAIN_QUALIFIER

    fun getSecureQualifier(): Qualifier = SECURE_QUALIFIER

    /**
     * Registers the Context in the already running application, so definitions that ask for a
     * Context can be resolved after this call.
     */
    fun setAndroidContext(context: Context) {
        koinApplication.androidContext(context)
    }
    /**
     * allowOverride defaults to true, so loading a definition that is already declared replaces
     * it; the loadOnly* calls and loadStorageModule reload modules that are loaded at start.
     */
    fun loadModules(vararg modules: Module, allowOverride: Boolean = true, createEagerInstances: Boolean = false) =
        getKoin().loadModules(modules.toList(), allowOverride = allowOverride, createEagerInstances = createEagerInstances)
    fun loadModules(modules: List<Module>, allowOverride: Boolean = true, createEagerInstances: Boolean = false) =
        getKoin().loadModules(modules, allowOverride = allowOverride, createEagerInstances = createEagerInstances)
    fun unloadModules(vararg modules: Module) =
        getKoin().unloadModules(modules.toList())
    fun unloadModules(modules: List<Module>) = getKoin().unloadModules(modules)

    // Each loadOnly* call keeps one module of its group loaded and unloads the others.
    fun loadOnlyExternalSensor() {
        // The groups are ngp, fakeApi and externalSensor in one set, and internalSensor,
        // kineticGps and api in the other; unloading first drops the other members' definitions
        // before the chosen one is loaded.
        unloadModules(ngpModule, fakeApiModule)
        loadModules(externalSensorModule)
    }

    fun loadOnlyFakeApi() {
        unloadModules(ngpModule, externalSensorModule)
        loadModules(fakeApiModule)
    }

    fun loadOnlyInternalSensor() {
        unloadModules(kineticGpsModule, apiModule)
        loadModules(internalSensorModule)
    }

    fun loadStorageModule() = loadModules(storageModule)

    fun loadOnlyKineticGps() {
        unloadModules(internalSensorModule, apiModule)
        loadModules(kineticGpsModule)
    }

    fun loadOnlyAPI() {
        unloadModules(internalSensorModule, kineticGpsModule)
        loadModules(apiModule)
    }

    fun loadOnlyNGP() {
        unloadModules(fakeApiModule, externalSensorModule)
        loadModules(ngpModule)
    }

    fun closeScope() {
        // Looks up the same scope id without creating it, so nothing happens when no scope is
        // open; after closing, the next getDriveKitScope call makes a new scope with fresh scoped
        // instances.
        getKoin().getScopeOrNull(getScopeId())?.close()
    }
}
