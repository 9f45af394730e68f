/*
 * Base class for the network synchronization service. It holds the injected storage, sensor and
 * device collaborators, a lock-guarded state, and deadlines and counters kept in shared-preference
 * delegates. Its listener objects react to configuration, trip, event-detector and app lifecycle
 * callbacks: they call the subclass's sync while the state is RUNNING, or call start when a trip
 * begins while STOPPED. The helpers sendHeartbeatIfDue, checkNtpTimeIfDue and
 * clearStorageIfRequired do nothing unless the state is SYNCHRONIZING, so a subclass must call
 * them after entering that state. A registered time-change receiver clears the NTP deadline so the
 * next check runs at once.
 */
package com.telnono.drivekit.network.common

import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.bluetooth.manager.BleManager
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.devicestate.DeviceStateManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.EventDetectorListener
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventDetectorState
import com.telnono.drivekit.lifecycle.LifecycleListener
import com.telnono.drivekit.lifecycle.LifecycleMonitor
import com.telnono.drivekit.lifecycle.model.LifecycleEvent
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.motion.sensor.SamplingSensor
import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.network.model.Heartbeat
import com.telnono.drivekit.network.model.HBBleInformation
import com.telnono.drivekit.network.model.HBDeviceInformation
import com.telnono.drivekit.network.model.HBDeviceNetworkDataUsage
import com.telnono.drivekit.network.model.HBDevicePermissions
import com.telnono.drivekit.network.model.HBDevicePlatforms
import com.telnono.drivekit.network.model.HBSamplingFrequencyInfo
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.network.model.NetworkDataUsage
import com.telnono.drivekit.network.model.NetworkSyncReason
import com.telnono.drivekit.network.model.toHBBatteryState
import com.telnono.drivekit.network.model.toHBConfigurationMode
import com.telnono.drivekit.network.model.toHBDeviceType
import com.telnono.drivekit.network.model.toHBEnvironment
import com.telnono.drivekit.storage.dao.CleanupDao
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.drivekit.trip.tripofflinedetector.TripOfflineDetectorListener
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.octokit.common.MoshiSerializer
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.octokit.extensions.isPast
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import com.telnono.octokit.propertydelegates.preference.ComplexPreference
import com.telnono.octokit.propertydelegates.preference.LongPreference
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal abstract class NetworkSyncManager : NetworkService, ConfigurationProvider, ScopedKoinComponent {

    override val scope: Scope
        get() = DriveKitDependencies.scope()

    /**
     * Each read calls getRemoteConfiguration again and returns a copy, so a caller that changes
     * the returned value does not change the manager's stored configuration. Because the value is
     * fetched fresh, successive reads in one method can see different values if the configuration
     * is updated in between.
     */
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    final override val configurationManager: ConfigurationManager by inject()

    val tripDao: TripDao by inject()

    val locationDao: LocationDao by inject()

    val executor: Executor by inject()

    val cleanupDao: CleanupDao by inject()

    val battery: BatteryMonitor by inject()

    // Held weakly so that the network layer does not keep these managers alive.
    val deviceStateManager: DeviceStateManager? by WeakReferenceDelegate(scope.get<DeviceStateManager>())

    /**
     * Like deviceStateManager, this is resolved from the scope when the object is constructed, so
     * the scope must already provide a BleManager then. Every use goes through ?. and falls back
     * to false or an empty list once the referent has been cleared.
     */
    val bleManager: BleManager? by WeakReferenceDelegate(scope.get<BleManager>())

    val location: LocationManager2 by inject()

    val activity: MotionActivityProvider by inject()

    val sensor: SamplingSensor by inject()

    val lifecycle: LifecycleMonitor by inject()

    var timeChangeReceiver: TimeChangeReceiver = TimeChangeReceiver()

    /**
     * Guards reads and writes of state. It is reentrant, so code that already holds it can still
     * read or write state without deadlocking.
     */
    val lock: Lock = ReentrantLock()

    val lockCond: Condition = lock.newCondition()

    val moshi: Moshi = Moshi.Builder().build()

    /**
     * Each read yields an object deserialized with Moshi. A change reaches storage only when a new
     * value is assigned, which is why recordDataUsage copies, mutates and reassigns. The default
     * is zero bytes.
     */
    open var networkDataUsage: NetworkDataUsage by ComplexPreference(
            inject<SharedPreferences>(DriveKitDependencies.preferencesQualifier),
            DATA_USAGE_KEY,
            NetworkDataUsage(bytes = 0L),
            serializer = MoshiSerializer { it.adapter(NetworkDataUsage::class.java) })

    /**
     * Epoch-millisecond deadline for the next NTP check. The default Long.DISTANT_PAST makes
     * isPast true, so the first check on a fresh install runs on the first synchronizing pass.
     */
    open var syncNtpTimeout: Long by LongPreference(
            inject<SharedPreferences>(DriveKitDependencies.preferencesQualifier),
            NTP_TIMEOUT_KEY,
            Long.DISTANT_PAST)

    /**
     * Deadline for the next heartbeat, handled the same way as syncNtpTimeout. It starts at
     * DISTANT_PAST and is pushed forward by syncHeartbeatInterval after each attempt.
     */
    open var syncHeartbeatOnRorschachTimeout: Long by LongPreference(
            inject<SharedPreferences>(DriveKitDependencies.preferencesQualifier),
            HEARTBEAT_TIMEOUT_KEY,
            Long.DISTANT_PAST)

    /**
     * Stored as JSON through a Moshi adapter for Map<String, String>. The parameterized type is
     * needed because a raw Map adapter could not type the values. An absent key yields an empty
     * map.
     */
    override var additionalHTTPHeaders: Map<String, String> by ComplexPreference(
            inject<SharedPreferences>(DriveKitDependencies.preferencesQualifier),
            ADDITIONAL_HEADER_KEY,
            mapOf(),
            serializer = MoshiSerializer<Map<String, String>> {
                it.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))
            })

    /**
     * Reads and writes only swap the field under the lock. Assigning here does not notify
     * listeners; that is done separately through notifyStateChanged.
     */
    override var state: NetworkState = NetworkState.STOPPED
        get() = lock.withLock { field }
        set(value) {
            lock.withLock {
                field = value
            }
        }

    val configurationListener = object : ConfigurationListener {

        override fun onConfigurationUpdated(oldConfiguration: Configuration,
                                            newConfiguration: Configuration) = Unit

        override fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration,
                                                  newConfiguration: RemoteConfiguration) {
            // Intervals are compared in milliseconds and logged in seconds. For example, 900000 ->
            // 600000 logs "900 -> 600" and then restarts the service through stop and start,
            // whatever the current state. Changes to other remote settings do not restart it.
            if (oldConfiguration.syncInterval != newConfiguration.syncInterval) {
                val interval1 = TimeUnit.MILLISECONDS.toSeconds(oldConfiguration.syncInterval)
                val interval2 = TimeUnit.MILLISECONDS.toSeconds(newConfiguration.syncInterval)
                Log.d("Synchronization time interval changed $interval1 -> $interval2", tag = LogTag.NETWORK)
                stop()
                start()
            }
        }
    }

    val eventDetectorListener = object : EventDetectorListener {
        override fun onCrashesDetected(crashes: List<CrashEvent>, trip: Trip) {
            // Sync is requested only in RUNNING. While SYNCHRONIZING or STOPPED the crash
            // notification is dropped here rather than queued, so the current or next pass must
            // pick the data up.
            if (state == NetworkState.RUNNING) {
                sync(syncHeartbeat = true, reason = NetworkSyncReason.CRASH_DETECTED)
            }
        }

        override fun onTripDetectionStarted(trip: Trip) = Unit

        override fun onTripDetectionFinished(trip: Trip) {
            if (state == NetworkState.RUNNING) {
                sync(syncHeartbeat = true, reason = NetworkSyncReason.EVENT_PROCESSING_COMPLETED)
            }
        }

        override fun onEventsDetected(events: List<DetectedEvent>, trip: Trip) = Unit

        override fun onStateChanged(state: EventDetectorState) = Unit
    }

    val tripDetectorListener = object : TripDetectorListener {

        override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) {
            // A crash reported without an associated trip triggers no sync.
            if (state == NetworkState.RUNNING && trip != null) {
                sync(syncHeartbeat = true, reason = NetworkSyncReason.CRASH_RECEIVED)
            }
        }

        override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) = Unit

        override fun onTripLocationUpdated(location: Location, trip: Trip?) = Unit

        override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) = Unit

        override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) = Unit

        override fun onTripStarted(trip: Trip) {
            // Starts the service only from STOPPED. A trip starting while RUNNING or SYNCHRONIZING
            // leaves the service as it is.
            if (state == NetworkState.STOPPED)
                start()
        }

        override fun onTripStopped(trip: Trip) {
            if (state == NetworkState.RUNNING) {
                sync(syncHeartbeat = true, reason = NetworkSyncReason.ONLINE_TRIP_FINISHED)
            }
        }

        override fun onTripNotStarted(trip: Trip) = Unit
    }

    val tripOfflineDetectorListener = object : TripOfflineDetectorListener {

        override fun onTripOfflineDetectorBegin(trip: Trip) {
            if (state == NetworkState.STOPPED)
                start()
        }

        // Mirrors onTripStopped for offline trips, with a distinct reason so the sync can tell the
        // two apart.
        override fun onTripOfflineDetectorEnd(trip: Trip) {
            if (state == NetworkState.RUNNING) {
                sync(syncHeartbeat = true, reason = NetworkSyncReason.OFFLINE_TRIP_FINISHED)
            }
        }
    }

    val lifecycleListener: LifecycleListener = LifecycleListener { event ->
        when (event) {
            // Foregrounding syncs without forcing a heartbeat. All other lifecycle events are
            // ignored.
            LifecycleEvent.ON_START -> {
                if (state == NetworkState.RUNNING) {
                    sync(syncHeartbeat = false, reason = NetworkSyncReason.APP_BECAME_ACTIVE)
                }
            }
            else -> Unit
        }
    }

    fun sendTripIdUpdatedEvent(trip: Trip) {
        listeners.forEachListener { it.onNetworkRemoteTripIdUpdated(trip) }
    }

    /**
     * The notify functions all fan out the same way: each one calls the matching callback on every
     * registered listener through listeners.forEachListener.
     */
    fun notifyConfigurationInvalidated(configuration: NetworkConfiguration) = listeners.forEachListener {
        it.onNetworkServiceConfigurationInvalidated(configuration)
    }

    fun notifyUnauthorized(cause: Throwable) = listeners.forEachListener {
        it.onNetworkServiceUnauthorized(cause)
    }

    fun notifyAccountExpired(cause: Throwable) = listeners.forEachListener {
        it.onNetworkServiceAccountExpired(cause)
    }

    fun notifyRegistrationCorrupted(cause: Throwable) = listeners.forEachListener {
        it.onNetworkServiceRegistrationCorrupted(cause)
    }

    fun notifyUserDevicesSynchronized(devices: List<DeviceInfo>) = listeners.forEachListener {
        it.onNetworkServiceUserDevicesSynchronized(devices)
    }

    fun registerTimeChangeReceiver() {
        val context = scope.get<Context>()
        // The receiver is registered as not exported, so only system broadcasts such as TIME_SET
        // reach it, not other apps.
        ContextCompat.registerReceiver(
                context,
                timeChangeReceiver,
                IntentFilter("android.intent.action.TIME_SET"),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        // Resetting the NTP deadline to the past means the next synchronizing pass runs
        // checkNtpTimeIfDue immediately instead of waiting up to 12 hours.
        timeChangeReceiver.action = {
            Log.d("System clock change detected: ${now().iso8601}", tag = LogTag.SYSTEM)
            // Forces a new NTP check on the next synchronization.
            syncNtpTimeout = Long.DISTANT_PAST
        }
    }

    fun unregisterTimeChangeReceiver() {
        val context = scope.get<Context>()
        // Android throws IllegalArgumentException when the receiver was never registered. That
        // case, like any other failure, is only logged, and the action is cleared afterwards so a
        // late callback does nothing.
        try {
            context.unregisterReceiver(timeChangeReceiver)
        } catch (e: Throwable) {
            Log.e("Unable to unregister broadcast receiver broadcastReceiver", null, e, tag = LogTag.NETWORK)
        }
        timeChangeReceiver.action = null
    }

    fun recordDataUsage(bytes: Long) {
        // The copy keeps the addBytes mutation off the instance the delegate handed out, and the
        // assignment then persists it. For example, a stored 1000 bytes plus recordDataUsage(500)
        // stores 1500.
        val newNetworkDataUsage = networkDataUsage.copy()
        newNetworkDataUsage.addBytes(bytes)
        networkDataUsage = newNetworkDataUsage
    }

    fun notifyServiceForbidden(code: Long, cause: Throwable) = listeners.forEachListener {
        it.onNetworkServiceForbidden(code, cause)
    }

    fun notifyReceivedDeviceForbidden(code: Long, macAddress: String?, cause: Throwable) = listeners.forEachListener {
        it.onNetworkServiceReceivedDeviceForbidden(code, macAddress, cause)
    }

    fun notifyStateChanged(state: NetworkState) = listeners.forEachListener { it.onNetworkServiceStateChanged(state) }

    fun notifyUserActivated(instanceId: Long) = listeners.forEachListener {
        it.onNetworkServiceUserActivated(instanceId)
    }

    fun notifyUserDevicesActivated(devices: List<DeviceInfo>, instanceId: Long) = listeners.forEachListener {
        it.onNetworkServiceUserDevicesActivated(devices, instanceId)
    }

    fun notifyUserDevicesDeactivated(devices: List<DeviceInfo>) = listeners.forEachListener {
        it.onNetworkServiceUserDevicesDeactivated(devices)
    }

    fun sendHeartbeatIfDue() {
        // Both conditions must hold. Returning on a null instanceId happens before the try, so the
        // deadline and counter are left untouched and the heartbeat is retried on the next pass.
        if (state == NetworkState.SYNCHRONIZING && syncHeartbeatOnRorschachTimeout.isPast) {
            val instanceId = registration.instanceId ?: return
            val heartbeat = now()
            // The usage snapshot is taken before the counter is reset in finally, so the heartbeat
            // reports the bytes of the window that is ending.
            val dataUsageMetric = networkDataUsage.copy()
            try {
                // Each missing weakly-held manager falls back to false or zero disk space instead
                // of failing the heartbeat.
                val deviceInformation = HBDeviceInformation(
                        configurationManager.getConfiguration().mode.toHBConfigurationMode(),
                        configurationManager.getConfiguration().environment.toHBEnvironment(),
                        battery.batteryLevel,
                        battery.chargingState.toHBBatteryState(),
                        deviceStateManager?.hasNetworkConnection() ?: false,
                        deviceStateManager?.isConnectedToWifi() ?: false,
                        HBDevicePermissions(
                                bleManager?.hasBluetoothPermission ?: false,
                                location.hasPermission(),
                                activity.hasActivityPermission()),
                        HBDevicePlatforms(
                                DeviceCapabilities.getOsVersion(),
                                DeviceCapabilities.getSdkVersionName()),
                        deviceStateManager?.freeDiskSpace ?: 0.0,
                        HBDeviceNetworkDataUsage(
                                heartbeat,
                                dataUsageMetric.startTimestamp,
                                dataUsageMetric.bytes),
                        sensor.samplingFrequenciesHz.map {
                            HBSamplingFrequencyInfo(it.sensorName, it.frequencyHz, it.startSamplingTimestamp, it.endSamplingTimestamp)
                        },
                )
                // The list is empty when bleManager has been cleared. Pairing status is asked per
                // device from the same manager.
                val bleDevices = bleManager?.devices?.map {
                    HBBleInformation(
                            it.macAddress,
                            it.deviceType.toHBDeviceType(),
                            it.frameVersion,
                            bleManager?.isPaired(it) ?: false,
                            it.serial,
                            it.debugSerial)
                } ?: listOf()
                // Here the heartbeat is built and written only to the local log target.
                val heartbeatObject = Heartbeat(deviceInformation, bleDevices)
                Log.i("Heartbeat from $instanceId: ${heartbeatObject.getShortInfo()}", heartbeatObject.getFullInfo(),
                        tag = LogTag.HEARTBEAT, target = LogTarget.LOCAL)
            } finally {
                // This runs even if building the heartbeat throws. A new usage window starts at
                // the heartbeat time with zero bytes, and the next heartbeat is due
                // syncHeartbeatInterval later; for example, 3600000 ms puts it one hour out.
                networkDataUsage = NetworkDataUsage(heartbeat, 0L)
                syncHeartbeatOnRorschachTimeout = now() + remoteConfiguration.syncHeartbeatInterval
            }
        }
    }

    fun checkNtpTimeIfDue() {
        if (state == NetworkState.SYNCHRONIZING && syncNtpTimeout.isPast) {
            // A server is chosen at random from ntpServers on each check, so repeated checks
            // spread across providers.
            val randomNtpServer = ntpServers.random()
            try {
                val serverDate = scope.get<NtpClient>().requestTime(randomNtpServer)
                val deviceTime = now()
                // The absolute skew is compared with ntpTimeout in milliseconds. For example, a
                // device at 10:00:05 and a server at 10:00:00 give 5000, which exceeds a 2000 ms
                // tolerance and logs an error. The device clock is only reported, never adjusted.
                if (abs(deviceTime - serverDate) > remoteConfiguration.ntpTimeout) {
                    Log.e("NTP time out of sync $randomNtpServer: LOCAL=${deviceTime.iso8601}, NTP=${serverDate.iso8601}", tag = LogTag.NTP)
                } else {
                    Log.d("NTP time check done $randomNtpServer: LOCAL=${deviceTime.iso8601}, NTP=${serverDate.iso8601}", tag = LogTag.NTP)
                }
            } catch (e: Throwable) {
                Log.w("Failed to get current time from NTP server $randomNtpServer: $e)", tag = LogTag.NTP)
            } finally {
                // Set in finally, so a failed request also waits the full ntpCheckInterval before
                // the next try, unless a clock change resets the deadline.
                syncNtpTimeout = now() + ntpCheckInterval
            }
        }
    }

    fun clearStorageIfRequired() {
        // Unlike the heartbeat and NTP checks, this has no deadline and runs on every
        // synchronizing pass.
        if (state == NetworkState.SYNCHRONIZING) {
            try {
                // With a syncDataRetentionInterval of 7 days, the cutoff is now minus 604800000
                // ms.
                val cleanupTimestamp = now() - remoteConfiguration.syncDataRetentionInterval
                // Data older than the retention interval goes. Each delete is a separate call
                // with no transaction shown, so a failure midway leaves the earlier deletes done
                // and only logs the error.
                cleanupDao.deleteTripData(cleanupTimestamp)
                tripDao.deleteAllEvents(cleanupTimestamp)
            } catch (e: Throwable) {
                Log.e("Failed to clean local storage", null, e, tag = LogTag.NETWORK)
            }
        }
    }

    /**
     * Implemented by subclasses. The trip and crash listeners pass syncHeartbeat = true and the
     * foreground listener passes false, while the reason tells what triggered the pass.
     */
    internal abstract fun sync(syncHeartbeat: Boolean = false, reason: NetworkSyncReason)

    companion object {

        // These keys name the stored preferences; renaming one leaves its old value unread and
        // restores the delegate's default.
        const val DATA_USAGE_KEY = "sync.data-usage"

        const val NTP_TIMEOUT_KEY = "sync.ntp.timeout"

        const val HEARTBEAT_TIMEOUT_KEY = "sync.heartbeat.rorschach.timeout"

        const val ADDITIONAL_HEADER_KEY = "sync.additional-header"

        // Minimum time between two NTP clock checks.
        val ntpCheckInterval = TimeUnit.HOURS.toMillis(12L)

        // Public NTP hosts; checkNtpTimeIfDue queries one of them, chosen at random, per check.
        val ntpServers = listOf(
                "time.apple.com",
                "time.euro.apple.com",
                "time1.google.com",
                "time2.google.com",
                "time3.google.com",
                "time4.google.com",
                "time.cloudflare.com")
    }
}
