/*
 * The front door of the SDK. initialize builds the dependency scope once, loads the network and
 * migration modules chosen by the applied configuration, and queues a data migration. The returned
 * instance then registers with the backend, starts or stops detection and syncing, and adds
 * listeners. Components are looked up in the Koin scope on each access instead of being stored;
 * the only exception is the lazily kept serial executor. That executor runs the migration, start
 * and stop one after another, so on the instance that initialize returns, the migration comes
 * before any start.
 */
package com.telnono.drivekit.shared

import android.content.Context
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager
import com.telnono.drivekit.bluetooth.multidriver.configuration.MultiDriverConfiguration
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.configuration.model.DataSyncMode
import com.telnono.drivekit.configuration.model.NotificationMessage
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.manager.DistractionManager
import com.telnono.drivekit.distractions.manager.DistractionManagerListener
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.eventdetector.model.EventType
import com.telnono.drivekit.lifecycle.LifecycleMonitor
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.migrator.Migrator
import com.telnono.drivekit.migrator.model.MigrationType
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.network.common.NetworkSyncManager
import com.telnono.drivekit.network.implementation.ngp.model.NgpConfiguration
import com.telnono.drivekit.network.model.Environment
import com.telnono.drivekit.shared.configuration.DKConfiguration
import com.telnono.drivekit.shared.configuration.DKNotificationMessage
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetector
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.drivekit.watchdog.WatchdogManager
import com.telnono.octokit.executors.SerialExecutor
import org.koin.core.Koin
import org.koin.core.scope.Scope
import java.util.concurrent.Executor

/**
 * The SDK's facade. Its type keys the Koin scope that DriveKit's components live in.
 */
class DriveKit private constructor() : ScopedKoinComponent {

    /**
     * Resolved anew on each access, so every component below comes from whatever scope
     * DriveKitDependencies holds at that moment.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * Koin lookups of this class go through the application that DriveKitDependencies holds.
     */
    override fun getKoin(): Koin = DriveKitDependencies.getKoin()

    /**
     * The SDK's thread pool; listeners are called on it.
     */
    val executor: Executor
        get() = scope.get()

    /**
     * Like the two getters below, this is a fresh scope lookup on each access; nothing is cached
     * in the instance.
     */
    private val configurationManager: ConfigurationManager
        get() = scope.get()

    private val networkService: NetworkService
        get() = scope.get()

    private val tripDetector: TripDetector
        get() = scope.get()

    /**
     * Registers this device with the backend: the registration code is exchanged for credentials,
     * which are authorized, and the device is activated. [callback] gets the outcome.
     */
    fun register(
        voucherId: String,
        registrationCode: String,
        registrationUrl: String,
        baseUrl: String,
        callback: (Result<Unit>) -> Unit
    ) {
        // The voucher id becomes the instance id of the new NGP configuration, and the code and
        // both URLs are passed in unchanged.
        Log.i("Registering instance '$voucherId'", tag = LogTag.DRIVEKIT)
        // The outcome reaches the caller only through callback, which is handed on to
        // updateConfiguration as it is.
        networkService.updateConfiguration(
            NgpConfiguration(
                registrationUrl = registrationUrl,
                registrationCode = registrationCode,
                instanceId = voucherId,
                baseUrl = baseUrl,
            ),
            callback
        )
    }

    /**
     * Start and stop run here in the order they are called: the components read the storage,
     * which refuses the main thread.
     */
    private val startExecutor: SerialExecutor by lazy { scope.get() }

    /**
     * Starts trip detection with the sensors it drives, the monitors it reads and the
     * synchronization of its data with the backend, on the SDK's threads.
     */
    fun start() = startExecutor.execute {
        Log.i("Starting DriveKit", tag = LogTag.DRIVEKIT)
        // The configuration starts first because later steps read it, such as the mode check
        // below.
        configurationManager.start()
        scope.get<LifecycleMonitor>().start()
        scope.get<BatteryMonitor>().start()
        // Made now, as it follows the driving detector from its creation.
        scope.get<DistractionManager>()
        // Any mode other than SENSOR, for example ASSISTED or MULTIDRIVER, starts the Bluetooth
        // connection manager.
        if (configurationManager.getConfiguration().mode != ConfigurationMode.SENSOR) {
            scope.get<BluetoothConnectionManager>().start()
        }
        (networkService as? NetworkSyncManager)?.let {
            // The sync manager's listeners are attached before the network service and the trip
            // detector start, and they are called on the SDK executor. Only a network service that
            // is also a NetworkSyncManager gets them.
            tripDetector.subscribe(it.tripDetectorListener, executor)
            scope.get<EventDetector>().subscribe(it.eventDetectorListener, executor)
            scope.get<TripOfflineDetector>().subscribe(it.tripOfflineDetectorListener, executor)
        }
        // The network service starts before the trip detector whose events it listens to.
        networkService.start()
        tripDetector.start()
        // The watchdog starts last, and in stop it is the first thing stopped.
        scope.get<WatchdogManager>().startWatchdog()
    }

    /**
     * Stops what [start] started, after it.
     */
    fun stop() = startExecutor.execute {
        Log.i("Stopping DriveKit", tag = LogTag.DRIVEKIT)
        // Teardown mirrors start in reverse: the watchdog, then detection, then the network, and
        // the sync listeners are removed only after both have stopped.
        scope.get<WatchdogManager>().stopWatchdog()
        tripDetector.stop()
        networkService.stop()
        (networkService as? NetworkSyncManager)?.let {
            tripDetector.unsubscribe(it.tripDetectorListener)
            scope.get<EventDetector>().unsubscribe(it.eventDetectorListener)
            scope.get<TripOfflineDetector>().unsubscribe(it.tripOfflineDetectorListener)
        }
        scope.get<BluetoothConnectionManager>().stop()
        scope.get<BatteryMonitor>().stop()
        scope.get<LifecycleMonitor>().stop()
        // The configuration stops last, just as it started first.
        configurationManager.stop()
    }

    /**
     * Each subscribe registers the listener with the matching component and the SDK executor for
     * delivery; each unsubscribe removes it from that same component.
     */
    fun subscribe(listener: NetworkServiceListener) = networkService.subscribe(listener, executor)

    fun unsubscribe(listener: NetworkServiceListener) = networkService.unsubscribe(listener)

    fun subscribe(listener: DistractionManagerListener) = scope.get<DistractionManager>().subscribe(listener, executor)

    fun unsubscribe(listener: DistractionManagerListener) = scope.get<DistractionManager>().unsubscribe(listener)

    fun subscribe(listener: BleManagerListener) = scope.get<BluetoothConnectionManager>().subscribe(listener, executor)

    fun unsubscribe(listener: BleManagerListener) = scope.get<BluetoothConnectionManager>().unsubscribe(listener)

    companion object {
        /**
         * The instance [initialize] made; null before.
         */
        @Volatile
        var driveKit: DriveKit? = null
            // Only initialize assigns it, and only while holding the companion's lock.
            private set

        // Read from DeviceCapabilities on every access.
        val sdkVersion: String
            get() = DeviceCapabilities.getSdkVersionName()

        /**
         * Builds the SDK's Koin scope on [context]'s application, applies [configuration] and
         * loads the network and migration modules it names. Calling it again only applies the new
         * configuration to the same instance; the environment and migration stay the first ones.
         */
        @JvmStatic
        fun initialize(context: Context, configuration: DKConfiguration): DriveKit = synchronized(this) {
            // The return inside let leaves initialize with the existing instance and skips the
            // context setup, module loading and migration.
            driveKit?.let {
                it.configurationManager.setConfiguration(configuration.toConfiguration())
                return it
            }
            // When applicationContext is null, the given context is used instead.
            val appContext = context.applicationContext ?: context
            Log.setContext(appContext)
            // Logging and the dependencies receive the context before the first scope lookup
            // below.
            DriveKitDependencies.setAndroidContext(appContext)
            val configurationManager = DriveKitDependencies.scope().get<ConfigurationManager>()
            configurationManager.setConfiguration(configuration.toConfiguration())
            // The manager keeps the environment and migration of its first configuration.
            val applied = configurationManager.getConfiguration()
            // Modules are chosen from the applied configuration, not the given one. For example,
            // if the manager already held NGP, a DROVEU configuration passed here still calls
            // loadOnlyNGP.
            when (applied.environment) {
                Environment.NGP -> DriveKitDependencies.loadOnlyNGP()
                Environment.DROVEU -> DriveKitDependencies.loadOnlyFakeApi()
                Environment.DRIVERMATE -> DriveKitDependencies.loadOnlyExternalSensor()
            }
            // One module is loaded per migration type: NONE loads the API module and
            // DIGITAL_DRIVER_2 loads the KineticGps one.
            when (applied.migrationType) {
                MigrationType.NONE -> DriveKitDependencies.loadOnlyAPI()
                MigrationType.DIGITAL_DRIVER_2 -> DriveKitDependencies.loadOnlyKineticGps()
            }
            Log.i("DriveKit ${sdkVersion} initialized: $applied", tag = LogTag.DRIVEKIT)
            // The instance is published before its migration is queued, and any later initialize
            // returns it at once.
            DriveKit().also {
                driveKit = it
                // Ahead of any start, off the main thread.
                it.startExecutor.execute {
                    // migrate returns a count, and a count of zero is not logged.
                    val migrated = it.scope.get<Migrator>().migrate(applied.migrationType)
                    if (migrated > 0) {
                        Log.i("Migrated $migrated records of ${applied.migrationType}", tag = LogTag.DRIVEKIT)
                    }
                }
            }
        }

        // Converts the public configuration by constant name; valueOf throws
        // IllegalArgumentException when a public constant has no internal twin. For example, mode
        // SENSOR becomes ConfigurationMode.SENSOR.
        private fun DKConfiguration.toConfiguration() = Configuration(
            mode = ConfigurationMode.valueOf(mode.name),
            environment = Environment.valueOf(environment.name),
            migrationType = MigrationType.valueOf(migrationType.name),
            tripDetectionMode = TripDetectionMode.valueOf(tripDetectionMode.name),
            monitoredEvents = monitoredEvents.map { EventType.valueOf(it.name) },
            monitoredCrashes = monitoredCrashes.map { CrashType.valueOf(it.name) },
            monitoredDistractions = monitoredDistractions.map { DistractionType.valueOf(it.name) },
            lowBatteryModeThreshold = lowBatteryModeThreshold,
            alwaysOn = alwaysOn,
            syncWifiOnly = syncWifiOnly,
            useLocationCorrection = useLocationCorrection,
            notificationIcon = notificationIcon,
            notificationMessages = notificationMessages.map {
                // Each public message kind maps to its internal twin, and the sealed class makes
                // this when exhaustive.
                when (it) {
                    is DKNotificationMessage.TripRecording -> NotificationMessage.TripRecording(it.message)
                    is DKNotificationMessage.TripNotRecording -> NotificationMessage.TripNotRecording(it.message)
                    is DKNotificationMessage.Service -> NotificationMessage.Service(it.message)
                }
            },
            dataSyncMode = DataSyncMode.valueOf(dataSyncMode.name),
            multiDriverConfiguration = with(multiDriverConfiguration) {
                // The arguments are passed by position, so their order must match
                // MultiDriverConfiguration's constructor.
                MultiDriverConfiguration(pairedTimeoutMillis, unpairedTimeoutMillis, signalTolerance, disableDurationMillis)
            },
        )
    }
}

/**
 * The Koin application the instance's components come from.
 */
internal val DriveKit.koin: Koin
    get() = getKoin()
