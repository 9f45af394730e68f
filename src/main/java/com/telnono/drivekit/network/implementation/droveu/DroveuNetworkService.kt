/*
 * Runs the Droveu side of the network layer: a timer and external triggers queue synchronizations
 * on the executor, and each one sends a heartbeat when due, checks NTP time, uploads unsent trips
 * once the profile is activated, and clears storage. The state moves from STOPPED to RUNNING in
 * start, from RUNNING to SYNCHRONIZING and back around each synchronization, and to STOPPED in
 * stop; these transitions and the configuration are guarded by the inherited lock. Every backend
 * call goes through call, which maps HTTP status codes to NetworkException kinds that synchronize
 * reports to listeners. Device configuration, renaming, firmware and configuration refresh are
 * answered with a ClientFault.
 */
package com.telnono.drivekit.network.implementation.droveu

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.NetworkException
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.network.SyncResult
import com.telnono.drivekit.network.common.NetworkSyncManager
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.implementation.droveu.model.DroveuConfiguration
import com.telnono.drivekit.network.implementation.droveu.model.DroveuModelMapper
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.network.model.NetworkConfigurationState
import com.telnono.drivekit.network.model.NetworkSyncReason
import com.telnono.drivekit.storage.dao.CrashDao
import com.telnono.drivekit.storage.dao.DeviceDao
import com.telnono.drivekit.storage.dao.DistractionDao
import com.telnono.drivekit.storage.dao.EventDao
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.fixedRateTimer
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.component.inject
import java.util.Timer
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.withLock

/**
 * Synchronizes with the Droveu backend: profile and tag activation, trips (start, points, events,
 * crashes, distractions, stop) and tag anomalies.
 */
internal class DroveuNetworkService : NetworkSyncManager() {

    override val listeners = SubscriptionsBag<NetworkServiceListener>()

    /**
     * The Droveu settings, as last saved; read and replaced under [lock].
     */
    var networkConfiguration: DroveuConfiguration = DroveuConfiguration.load()

    /**
     * Injected lazily through Koin, so the client, the mapper and the DAOs below are resolved on
     * first use, not at construction.
     */
    val droveuApi: DroveuClient by inject()

    val modelMapper: DroveuModelMapper by inject()

    val eventDao: EventDao by inject()

    val crashDao: CrashDao by inject()

    val distractionDao: DistractionDao by inject()

    val deviceDao: DeviceDao by inject()

    /**
     * Set by start; cancelled and cleared by stop.
     */
    private var syncTimer: Timer? = null

    /**
     * Droveu calls are authenticated with the instance id and password; there is no token.
     */
    override val accessToken: String = ""

    /**
     * Read under the lock so a caller never sees the configuration while setConfiguration or
     * activate is replacing it.
     */
    override val registration: NetworkConfiguration
        get() = lock.withLock { networkConfiguration.copy() }

    override fun start() {
        lock.withLock {
            // The check and the switch to RUNNING happen under one lock, so among concurrent calls
            // only one goes on to subscribe and start the timer.
            if (state != NetworkState.STOPPED) return
            state = NetworkState.RUNNING
        }
        configurationManager.subscribe(configurationListener, executor)
        lifecycle.subscribe(lifecycleListener, executor)
        registerTimeChangeReceiver()
        logInstanceId()
        logConfiguration()
        notifyStateChanged(NetworkState.RUNNING)
        // The timer fires every syncInterval milliseconds from the remote configuration and only
        // queues a heartbeat sync; sync drops the tick unless the state is RUNNING.
        syncTimer = fixedRateTimer(remoteConfiguration.syncInterval, TimeUnit.MILLISECONDS, callback = {
            sync(syncHeartbeat = true, reason = NetworkSyncReason.TIMER)
        })
    }

    override fun stop() {
        lock.withLock {
            if (state == NetworkState.STOPPED) return
            state = NetworkState.STOPPED
        }
        // Once the state is STOPPED, a synchronization already queued returns at its first check,
        // and one in progress keeps STOPPED in its finally block.
        syncTimer?.cancel()
        syncTimer = null
        configurationManager.unsubscribe(configurationListener)
        lifecycle.unsubscribe(lifecycleListener)
        unregisterTimeChangeReceiver()
        notifyStateChanged(NetworkState.STOPPED)
    }

    override fun setConfiguration(configuration: NetworkConfiguration) {
        // A configuration of any other kind is refused with ConfigFault before anything is stored.
        val droveuConfiguration = configuration as? DroveuConfiguration
            ?: throw NetworkException.ConfigFault("Not a Droveu configuration: ${configuration.javaClass.simpleName}")
        lock.withLock {
            networkConfiguration = droveuConfiguration.copy()
            networkConfiguration.save()
        }
        logInstanceId()
    }

    /**
     * Activates the profile and the known tags with the given credentials, on the executor.
     */
    override fun updateConfiguration(configuration: NetworkConfiguration, callback: (Result<Unit>) -> Unit) {
        // Both success and any thrown failure reach the callback, on the executor thread.
        executor.execute { callback(runCatching { activate(configuration) }) }
    }

    fun activate(configuration: NetworkConfiguration) {
        val droveuConfiguration = (configuration as? DroveuConfiguration)?.copy()
            ?: throw NetworkException.ConfigFault("Not a Droveu configuration: ${configuration.javaClass.simpleName}")
        // The profile is activated first, then every stored tag; any failure throws out before
        // activated is set, so the stored configuration stays as it was.
        call { droveuApi.activateProfile(droveuConfiguration, modelMapper.toProfileActivation()) }
        for (device in deviceDao.getAll()) {
            call { droveuApi.activateDevice(droveuConfiguration, modelMapper.toBleActivation(device)) }
        }
        // These flags only become visible to synchronize once droveuConfiguration is stored under
        // the lock below, and from then on trips are uploaded.
        droveuConfiguration.activated = true
        droveuConfiguration.state = NetworkConfigurationState.AUTHORIZED
        lock.withLock {
            networkConfiguration = droveuConfiguration
            networkConfiguration.save()
        }
        logInstanceId()
        Log.i("Activated Droveu profile '${droveuConfiguration.instanceId}'", tag = LogTag.NETWORK)
    }

    override fun refreshConfiguration(callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(NetworkException.ClientFault("Droveu sends no configuration")))
    }

    override fun sync(syncHeartbeat: Boolean, reason: NetworkSyncReason) {
        // An early check without the lock; a request arriving while SYNCHRONIZING is dropped here,
        // and synchronize checks again under the lock.
        if (state != NetworkState.RUNNING) return
        executor.execute { synchronize(syncHeartbeat, reason) }
    }

    /**
     * One synchronization, on the caller's thread: heartbeat, NTP check, the unsent trips once
     * activated, and the storage clean-up. Only runs while the service is RUNNING.
     */
    fun synchronize(syncHeartbeat: Boolean, reason: NetworkSyncReason) {
        lock.withLock {
            if (state != NetworkState.RUNNING) return
            state = NetworkState.SYNCHRONIZING
        }
        notifyStateChanged(NetworkState.SYNCHRONIZING)
        Log.d("Synchronizing: $reason", tag = LogTag.NETWORK)
        try {
            if (syncHeartbeat) {
                sendHeartbeatIfDue()
            }
            checkNtpTimeIfDue()
            // Trips are only uploaded after activate has succeeded; before that, the heartbeat,
            // NTP check and clean-up still run.
            if (lock.withLock { networkConfiguration.activated }) {
                for (trip in tripDao.getUnsentTrips()) {
                    // Trips without a local entity id are skipped.
                    val tripId = trip.entityId ?: continue
                    Log.d("Synchronized trip '$tripId': ${synchronizeTrip(tripId)}", tag = LogTag.NETWORK)
                }
            }
            clearStorageIfRequired()
        } catch (e: Throwable) {
            // Any failure ends the whole pass, so trips after the failing one wait for the next
            // synchronization, while anything already marked SENT stays marked.
            Log.w("Synchronization failed", throwable = e, tag = LogTag.NETWORK)
            when (e) {
                is NetworkException.AuthFault -> notifyUnauthorized(e)
                is NetworkException.ConfigFault -> notifyConfigurationInvalidated(registration)
                else -> Unit
            }
        } finally {
            lock.withLock {
                // Only a run still SYNCHRONIZING returns to RUNNING; if stop ran meanwhile,
                // STOPPED is kept and is what gets reported.
                if (state == NetworkState.SYNCHRONIZING) state = NetworkState.RUNNING
            }
            notifyStateChanged(state)
        }
    }

    /**
     * Starts the trip on the backend when it has no remote id yet, sends what is unsent and stops
     * it once finished.
     */
    fun synchronizeTrip(tripLocalId: Long): SyncResult {
        // One configuration snapshot, taken under the lock, is used for every call made for this
        // trip.
        val configuration = lock.withLock { networkConfiguration.copy() }
        val trip = tripDao.getActiveTrip(tripLocalId)
            ?: throw StorageException.WriteFailure("Cannot find trip with local identifier '$tripLocalId'")
        // Trips whose start or stop is still only possible are left for a later pass and reported
        // as SKIPPED.
        if (trip.status == TripEntityStatus.POSSIBLE_START || trip.status == TripEntityStatus.POSSIBLE_STOP) {
            return SyncResult.SKIPPED
        }
        var remoteId = trip.remoteId
        // A negative remote id means the backend has no trip yet; the new id and PARTIAL are
        // stored at once, so a later failure in this pass cannot start the same trip twice.
        if (remoteId < 0) {
            remoteId = call { droveuApi.startTrip(configuration, modelMapper.toTripStart(trip.deviceId)) }
            tripDao.setTripRemoteId(tripLocalId, remoteId)
            tripDao.setTripState(tripLocalId, EntityState.PARTIAL)
        }

        val locations = locationDao.findUnsentLocations(tripLocalId)
        if (locations.isNotEmpty()) {
            call { droveuApi.sendTripPoints(configuration, remoteId, modelMapper.toTripPoints(locations)) }
            // Rows are marked only after the send returns, so a failure leaves them unsent and
            // they go out again on the next pass.
            locationDao.updateStates(locations.mapNotNull { it.id }, EntityState.SENT)
        }

        val events = eventDao.findNotSentByTripId(tripLocalId)
        val offlineEvents = modelMapper.toOfflineEvents(events)
        if (offlineEvents.events.isNotEmpty()) {
            call { droveuApi.sendEvents(configuration, remoteId, offlineEvents) }
        }
        // Events Droveu has no type for are done with too.
        eventDao.updateStates(events.mapNotNull { it.id }, EntityState.SENT)

        // Crashes are sent and marked one at a time, so after a failure halfway through, the ones
        // already sent are not sent again.
        for (crash in crashDao.findByTripId(tripLocalId).filter { it.state != EntityState.SENT }) {
            call { droveuApi.sendCrash(configuration, remoteId, modelMapper.toCrash(crash)) }
            crashDao.updateStates(listOfNotNull(crash.entityId), EntityState.SENT)
        }

        for (distraction in distractionDao.findAllByTripId(tripLocalId).filter { it.state != EntityState.SENT }) {
            val closure = modelMapper.toDistractionClosure(distraction)
            // An UNSENT distraction is sent whole with PUT; any other unsent state only gets its
            // closure by PATCH, and only once it has one.
            if (distraction.state == EntityState.UNSENT) {
                call { droveuApi.sendDistraction(configuration, remoteId, distraction.remoteId, modelMapper.toDistraction(distraction)) }
            } else if (closure != null) {
                call { droveuApi.closeDistraction(configuration, remoteId, distraction.remoteId, closure) }
            }
            // Example: an open distraction with no closure goes UNSENT, is sent by PUT and becomes
            // PARTIAL; once it is closed, the next pass PATCHes the closure and marks it SENT. A
            // PARTIAL one still without a closure sends nothing and stays PARTIAL.
            val state = if (closure == null) EntityState.PARTIAL else EntityState.SENT
            distractionDao.updateStates(listOfNotNull(distraction.id), state)
        }

        // The trip is stopped on the backend only after all of its data above has gone through.
        if (trip.status == TripEntityStatus.FINISHED) {
            call { droveuApi.stopTrip(configuration, remoteId, modelMapper.toTripStop()) }
            tripDao.setTripState(tripLocalId, EntityState.SENT)
        }
        return SyncResult.SUCCESS
    }

    /**
     * Only tag anomalies reach Droveu; other anomalies are dropped.
     */
    override fun reportAnomaly(anomaly: NetworkAnomaly, callback: (Result<Unit>) -> Unit) {
        executor.execute {
            callback(runCatching {
                // A null mapping leaves the block early with a success, so the callback gets a
                // success even for a dropped anomaly.
                val bleAnomaly = modelMapper.toBleAnomaly(anomaly) ?: return@runCatching
                call { droveuApi.reportAnomaly(lock.withLock { networkConfiguration.copy() }, bleAnomaly) }
            })
        }
    }

    override fun requestDeviceConfig(
        device: DeviceInfo,
        firmwareVersion: Version,
        hardwareVersion: Version,
        callback: (Result<DeviceUpdateInfo>) -> Unit
    ) {
        // Answered at once on the caller's thread, with no network work.
        callback(Result.failure(NetworkException.ClientFault("Droveu offers no device configuration")))
    }

    override fun renameDevice(device: DeviceUpdateInfo, name: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(NetworkException.ClientFault("Devices can't be renamed on Droveu")))
    }

    override fun downloadFirmware(sensor: DeviceUpdateInfo, localUrl: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(NetworkException.ClientFault("Droveu offers no firmware")))
    }

    /**
     * 401 means the credentials are refused, 403 that the account may not do this, 409 a conflict
     * on the backend; other failures pass through.
     */
    private fun <T> call(block: () -> T): T =
        try {
            block()
        } catch (e: ResponseException) {
            // Other status codes, and any exception that is not a ResponseException, pass through
            // unchanged; an AuthFault raised here makes synchronize notify listeners that access
            // is unauthorized.
            throw when (e.code) {
                HttpsURLConnection.HTTP_UNAUTHORIZED -> NetworkException.AuthFault(e.message, e)
                HttpsURLConnection.HTTP_FORBIDDEN -> NetworkException.ClientFault(e.message, e)
                HttpsURLConnection.HTTP_CONFLICT -> NetworkException.ServiceFault(e.message, e)
                else -> e
            }
        }
}
