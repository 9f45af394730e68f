/*
 * Builds the DriveKit Koin scope for Bluetooth tests and undoes it afterwards. The constructor
 * grants the Bluetooth permissions and builds reflection proxies for configuration, location and
 * network: they answer from constructor values and the mutable `update` and `firmwarePackage`, and
 * record anomalies and location subscribers. It then closes any open scope, loads one module of
 * real Bluetooth definitions plus these doubles, and takes the new scope. `range` waits for the
 * ranging LiveData to be observed before posting beacons parsed from radios' advertisements.
 * `close` must run after each test, since it restores DriveKit's own Bluetooth module.
 */
package com.telnono.drivekit.bluetooth

import android.Manifest
import android.app.Application
import android.os.Looper
import com.telnono.drivekit.bluetooth.manager.BeaconRangingManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.BluetoothHelperFactory
import com.telnono.drivekit.di.BluetoothManagerFactory
import com.telnono.drivekit.di.BluetoothManagerProvider
import com.telnono.drivekit.di.ConnectionFactory
import com.telnono.drivekit.di.ConnectionHandlerFactory
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.MultiDriverFactory
import com.telnono.drivekit.di.TripDetectorDefinition
import com.telnono.drivekit.di.ScannerWrapperFactory
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.shared.DriveKit
import com.telnono.drivekit.storage.repository.DeviceRepository
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The DriveKit scope as the Bluetooth components need it: their own definitions (the ones the
 * Bluetooth module names) over recording doubles of configuration, location and network, with
 * DriveKit's own storage. Bluetooth permissions are granted unless told otherwise.
 */
class TagScope(
    grantPermissions: Boolean = true,
    val remote: RemoteConfiguration = RemoteConfiguration(),
    val configuration: Configuration = Configuration(),
) {

    /**
     * The Robolectric application; the permissions are granted on its shadow and DriveKit gets it
     * as its Android context.
     */
    val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds every argument of reportAnomaly in call order; being copy-on-write, it can be read
     * while calls on other threads add to it.
     */
    val anomalies = CopyOnWriteArrayList<NetworkAnomaly>()
    /**
     * Each listener passed to subscribe is added here; no call ever removes one.
     */
    val locationListeners = CopyOnWriteArrayList<LocationManagerListener>()

    /** What the server says of a device's firmware, and the firmware package it serves */
    var update: DeviceUpdateInfo? = null
    /**
     * When null, downloadFirmware does nothing and its callback is never called, just as
     * requestDeviceConfig stays silent while update is null.
     */
    var firmwarePackage: File? = null
    val scope: Scope
    /**
     * Kept so that close unloads exactly this module.
     */
    private val module: Module

    init {
        if (grantPermissions) {
            // With grantPermissions false, neither permission is granted, and Robolectric reports
            // both as denied.
            shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        }
        // Inside the answer, `configuration` is still the constructor's value, because the local
        // being declared is not yet in scope; from here on the name means the double. Every other
        // method gets null.
        val configuration = double<ConfigurationManager> { name, _ ->
            when (name) {
                "getConfiguration" -> configuration
                "getRemoteConfiguration" -> remote
                else -> null
            }
        }
        // subscribe records its first argument; every call, subscribe included, returns null.
        val location = double<LocationManager2> { name, args ->
            if (name == "subscribe") locationListeners.add(args[0] as LocationManagerListener)
            null
        }
        // Callbacks run synchronously on the calling thread: requestDeviceConfig passes update to
        // the callback at argument 3, and downloadFirmware copies the package to the path at
        // argument 1, then calls argument 2. Other methods only get null.
        val network = double<NetworkService> { name, args ->
            @Suppress("UNCHECKED_CAST")
            when (name) {
                "reportAnomaly" -> anomalies.add(args[0] as NetworkAnomaly)
                "requestDeviceConfig" -> update?.let { (args[3] as (Result<DeviceUpdateInfo>) -> Unit)(Result.success(it)) }
                "downloadFirmware" -> firmwarePackage?.let {
                    // overwrite = true replaces a file already at that path, where copyTo would
                    // otherwise throw FileAlreadyExistsException.
                    it.copyTo(File(args[1] as String), overwrite = true)
                    (args[2] as (Result<Unit>) -> Unit)(Result.success(Unit))
                }
            }
            // The value of the when is dropped, so the proxy returns null for every method.
            null
        }
        // Closing first means getDriveKitScope below opens a scope after this module is loaded.
        DriveKitDependencies.closeScope()
        DriveKitDependencies.setAndroidContext(context)
        // allowOverride = true lets these definitions replace same-typed ones already loaded, such
        // as those from bluetoothModule, which close loads back.
        DriveKitDependencies.loadModules(module {
            // Scoped definitions give one instance per DriveKit scope, while the two factory ones
            // make a new instance on every get.
            scope<DriveKit> {
                scoped(definition = BluetoothManagerFactory)
                scoped(definition = ScannerWrapperFactory)
                scoped(definition = BluetoothManagerProvider)
                scoped(definition = BluetoothHelperFactory)
                scoped(definition = MultiDriverFactory)
                scoped(definition = TripDetectorDefinition)
                // The lambda captures the double, not the constructor's Configuration.
                scoped { configuration }
                scoped { location }
                scoped { network }
            }
            factory(definition = ConnectionFactory)
            factory(definition = ConnectionHandlerFactory)
        }.also { module = it }, allowOverride = true)
        scope = DriveKitDependencies.getDriveKitScope()
    }

    /** The devices stored, read off the main thread as Room wants. */
    fun storedDevice(id: String): DeviceInfo? = offMain { scope.get<DeviceRepository>().findDeviceById(id) }

    /** The beacon scan ranges each radio's tag at its signal strength, once ranging is observed. */
    fun range(vararg seen: Pair<TagRadio, Int>) {
        // The application-wide BeaconManager instance; its single parser turns advertisements into
        // beacons below.
        val beaconManager = BeaconManager.getInstanceForApplication(context)
        // Beacons are posted to this region's view model; the wait below ends early only once
        // something observes its LiveData.
        val ranged = beaconManager.getRegionViewModel(Region("B810.regionID", null, null, null)).rangedBeacons
        // Runs 100 passes of main-looper idling, sleeping 20 ms in each pass that finds no
        // observer, so at most about 2 s of sleep in all. It doesn't stop early: once observed,
        // the remaining passes only idle the looper.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!ranged.hasActiveObservers()) Thread.sleep(20)
        }
        // Each pair becomes a beacon parsed from the tag's advertisement at that rssi, with the
        // radio's device and the current time; single() throws unless there is exactly one parser.
        ranged.value = seen.map { (radio, rssi) ->
            beaconManager.beaconParsers.single().fromScanData(radio.tag.advertisement(), rssi, radio.device, System.currentTimeMillis())
        }
    }

    /** Ends its ranging, drops the scope and its definitions, and puts DriveKit's own Bluetooth ones back for later tests. */
    fun close() {
        // Stops ranging while the scope can still hand out the manager.
        scope.get<BeaconRangingManager>().stopRanging()
        // Closed off the main thread, as Room's calls in storedDevice are.
        offMain { scope.get<DriveKitRoomDatabase>().close() }
        DriveKitDependencies.closeScope()
        DriveKitDependencies.unloadModules(module)
        // Restores DriveKit's Bluetooth definitions over those just unloaded, so later tests see
        // them again.
        DriveKitDependencies.loadModules(DriveKitDependencies.bluetoothModule, allowOverride = true)
    }

    /**
     * Runs block on a new thread and joins it; runCatching carries a failure back, so getOrThrow
     * rethrows it on the caller's thread.
     */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /**
     * T must be an interface, since Proxy implements only interfaces. equals, hashCode and
     * toString are answered by identity and type name, so they never reach answer; a call without
     * arguments arrives with null args, hence the empty array.
     */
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

/** The result that [block] hands its callback, waited for. */
fun <T> await(block: ((Result<T>) -> Unit) -> Unit): Result<T> {
    // The callback may come on any thread, or before block returns; the queue hands the first
    // result to this thread.
    val results = LinkedBlockingQueue<Result<T>>()
    block { results.put(it) }
    // Waits at most 10 s, then throws IllegalStateException("no result"); later results are
    // ignored.
    return results.poll(10, TimeUnit.SECONDS) ?: error("no result")
}
