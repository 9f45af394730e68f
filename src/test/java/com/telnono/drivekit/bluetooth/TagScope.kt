package com.telnono.drivekit.bluetooth

import android.Manifest
import android.app.Application
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.BluetoothHelperFactory
import com.telnono.drivekit.di.BluetoothManagerProvider
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScannerWrapperFactory
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The DriveKit scope as the Bluetooth components need it: their own definitions (the ones the
 * Bluetooth module names) over a double of the configuration. Bluetooth permissions are granted
 * unless told otherwise.
 */
class TagScope(grantPermissions: Boolean = true, val remote: RemoteConfiguration = RemoteConfiguration()) {

    val context: Application = RuntimeEnvironment.getApplication()

    val scope: Scope

    init {
        if (grantPermissions) {
            shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        }
        val configuration = double<ConfigurationManager> { name, _ ->
            when (name) {
                "getConfiguration" -> Configuration()
                "getRemoteConfiguration" -> remote
                else -> null
            }
        }
        DriveKitDependencies.closeScope()
        DriveKitDependencies.setAndroidContext(context)
        DriveKitDependencies.getKoin().loadModules(listOf(module {
            scope<DriveKit> {
                scoped(definition = ScannerWrapperFactory)
                scoped(definition = BluetoothManagerProvider)
                scoped(definition = BluetoothHelperFactory)
                scoped { configuration }
            }
        }), allowOverride = true)
        scope = DriveKitDependencies.getDriveKitScope()
    }

    private inline fun <reified T> double(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> T::class.java.simpleName
                else -> answer(method.name, args ?: emptyArray())
            }
        } as T
}
