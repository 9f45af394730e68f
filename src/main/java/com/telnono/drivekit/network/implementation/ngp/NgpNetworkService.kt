/*
 * Runs the device side of an NGP backend. start() subscribes the listeners and starts a timer
 * whose ticks queue synchronize() on the executor; stop() cancels the timer and the subscriptions.
 * Registration runs register, then refreshToken, then an activation upload, and fills
 * networkConfiguration. That object holds the credentials, base URL and token, and every later
 * request reads it under lock. Data calls get their URL and token from endpoint(), and callers
 * wrap them in withToken, so one AuthFault leads to one token refresh and one retry. Most callback
 * entry points run on the executor and deliver any exception as a failed Result.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.DeviceUpdateInfo
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.NetworkException
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.network.SyncResult
import com.telnono.drivekit.network.common.NetworkSyncManager
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.extensions.TokenValidation
import com.telnono.drivekit.network.implementation.ngp.model.NgpConfiguration
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventType
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpRootEvents
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpCommandResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpSendEventsReponse
import com.telnono.drivekit.network.model.NetworkAnomaly
import com.telnono.drivekit.network.model.NetworkCommandResult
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
import com.telnono.drivekit.storage.entities.toDeviceModel
import com.telnono.drivekit.storage.entities.toTrip
import com.telnono.drivekit.trip.model.Trip
import com.telnono.octokit.common.ContentEncoding
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.fixedRateTimer
import com.telnono.octokit.extensions.elapsedMillis
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.component.inject
import java.util.Timer
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.withLock

/**
 * Synchronizes with the NGP backend: registration and authorization, trip data as NGP events,
 * commands and their results, the user's tags, anomalies and firmware.
 */
internal open class NgpNetworkService : NetworkSyncManager(), NgpCallback {

    /**
     * Listeners notified of state changes, remote trip ids, user devices and auth or configuration
     * failures through the NetworkSyncManager notify helpers.
     */
    override val listeners = SubscriptionsBag<NetworkServiceListener>()

    /**
     * The NGP settings, as last saved; read and replaced under [lock].
     */
    var networkConfiguration: NgpConfiguration = NgpConfiguration.load()

    /**
     * HTTP client injected through Koin; start() hands it this service as its NgpCallback before
     * the first sync is scheduled.
     */
    val ngpApi: NgpClient by inject()

    /**
     * Builds every NGP payload sent here and holds the sequence number that synchronizeTrip
     * advances after each trip upload.
     */
    val requestBuilder: NgpEventMapper by inject()

    val eventDao: EventDao by inject()

    val crashDao: CrashDao by inject()

    val distractionDao: DistractionDao by inject()

    val deviceDao: DeviceDao by inject()

    /**
     * Set only by start() and cleared by stop(), so at most one timer drives periodic syncs.
     */
    private var syncTimer: Timer? = null

    /**
     * Gives an empty string, not null, when no token has been obtained yet, for example right
     * after register clears it.
     */
    override val accessToken: String
        get() = lock.withLock { networkConfiguration.token ?: "" }

    /**
     * Returns copy() taken under lock rather than the live object that refreshToken and register
     * keep modifying.
     */
    override val registration: NetworkConfiguration
        get() = lock.withLock { networkConfiguration.copy() }

    // region Lifecycle

    override fun start() {
        // The check and the switch to RUNNING happen under one lock, so of two concurrent start()
        // calls only one goes on to subscribe and start a timer.
        lock.withLock {
            if (state != NetworkState.STOPPED) return
            state = NetworkState.RUNNING
        }
        // Set before the timer exists, so the first sync tick already finds the callback that
        // supplies headers and encoding.
        ngpApi.setCallback(this)
        configurationManager.subscribe(configurationListener, executor)
        lifecycle.subscribe(lifecycleListener, executor)
        registerTimeChangeReceiver()
        logInstanceId()
        logConfiguration()
        notifyStateChanged(NetworkState.RUNNING)
        // The first tick syncs at once, the next ones every syncInterval.
        syncTimer = fixedRateTimer(remoteConfiguration.syncInterval, TimeUnit.MILLISECONDS, callback = {
            sync(syncHeartbeat = true, reason = NetworkSyncReason.TIMER)
        })
    }

    override fun stop() {
        // Switching to STOPPED first makes any sync already queued on the executor return at its
        // own RUNNING check.
        lock.withLock {
            if (state == NetworkState.STOPPED) return
            state = NetworkState.STOPPED
        }
        // Cancelling stops future ticks only; a pass already inside synchronize finishes, and its
        // finally block leaves STOPPED untouched.
        syncTimer?.cancel()
        syncTimer = null
        configurationManager.unsubscribe(configurationListener)
        lifecycle.unsubscribe(lifecycleListener)
        unregisterTimeChangeReceiver()
        ngpApi.evictConnections()
        notifyStateChanged(NetworkState.STOPPED)
    }

    // endregion

    // region Configuration and registration

    override fun setConfiguration(configuration: NetworkConfiguration) {
        // Any other NetworkConfiguration subclass is refused with ConfigFault before anything is
        // stored.
        val ngpConfiguration = configuration as? NgpConfiguration
            ?: throw NetworkException.ConfigFault("Not an NGP configuration: ${configuration.javaClass.simpleName}")
        lock.withLock {
            // Stores the result of copy(), not the caller's object, and persists it in the same
            // locked step.
            networkConfiguration = ngpConfiguration.copy()
            networkConfiguration.save()
        }
        logInstanceId()
    }

    /**
     * Registers the device with the configuration's registration URL and code, authorizes it and
     * activates it, all on the executor.
     */
    override fun updateConfiguration(configuration: NetworkConfiguration, callback: (Result<Unit>) -> Unit) {
        // runCatching turns every exception thrown by register, including ConfigFault and
        // AuthFault, into a failed Result for the callback.
        executor.execute { callback(runCatching { register(configuration) }) }
    }

    /**
     * The registration steps, on the caller's thread.
     */
    fun register(configuration: NetworkConfiguration) {
        // Works on a copy so the live configuration stays unchanged until registration succeeds at
        // the locked assignment below.
        val ngpConfiguration = (configuration as? NgpConfiguration)?.copy()
            ?: throw NetworkException.ConfigFault("Not an NGP configuration: ${configuration.javaClass.simpleName}")
        // A null or blank URL or code throws ConfigFault before any network call is made.
        val registrationUrl = ngpConfiguration.registrationUrl?.takeIf { it.isNotBlank() }
            ?: throw NetworkException.ConfigFault("Missing 'registrationUrl' in configuration")
        val registrationCode = ngpConfiguration.registrationCode?.takeIf { it.isNotBlank() }
            ?: throw NetworkException.ConfigFault("Missing 'registrationCode' in configuration")

        val response = try {
            ngpApi.register(registrationUrl, registrationCode)
        } catch (e: ResponseException) {
            // 401 and 403 become AuthFault and 409 becomes ServiceFault; other failures pass
            // through as ResponseException.
            throw e.toNetworkException()
        }
        Log.i("Registered device '${response.deviceId}' with code '$registrationCode'", tag = LogTag.NETWORK)
        ngpConfiguration.username = response.username
        ngpConfiguration.password = response.password
        ngpConfiguration.deviceId = response.deviceId
        ngpConfiguration.tenantId = response.tenantId
        // A configured authorizationUrl takes precedence; the one returned by registration is used
        // only when none is set.
        if (ngpConfiguration.authorizationUrl.isNullOrBlank()) {
            ngpConfiguration.authorizationUrl = response.url
        }
        // Clearing the token and activation marks the new registration as not yet authorized;
        // refreshToken sets state to AUTHORIZED later.
        ngpConfiguration.token = null
        ngpConfiguration.activated = false
        ngpConfiguration.state = NetworkConfigurationState.REGISTERED
        // Must be saved before refreshToken, which reads the new credentials from
        // networkConfiguration and not from this local copy.
        lock.withLock {
            networkConfiguration = ngpConfiguration
            networkConfiguration.save()
        }
        logInstanceId()

        refreshToken()

        val deviceId = ngpConfiguration.deviceId!!
        // sendEvents goes through endpoint(), so this upload needs the baseUrl and token set by
        // refreshToken just above. If it throws, activated stays false while state is already
        // AUTHORIZED.
        sendEvents(requestBuilder.activationRootEvents(deviceId = deviceId))
        lock.withLock {
            networkConfiguration.activated = true
            networkConfiguration.save()
        }
        Log.i("Activated device '$deviceId'", tag = LogTag.NETWORK)
    }

    /**
     * Gets a new access token with the registered credentials, and the base URL the backend names
     * with it.
     */
    @Throws(NetworkException::class)
    open fun refreshToken() {
        val authorizationUrl: String
        val username: String
        val password: String
        val deviceId: String
        // Copies the four values under lock, so the authorize request below runs without holding
        // the lock during network I/O.
        lock.withLock {
            // Each of the four values must be non-blank; the first one missing throws ConfigFault.
            authorizationUrl = networkConfiguration.authorizationUrl?.takeIf { it.isNotBlank() }
                ?: throw NetworkException.ConfigFault("Missing 'authorizationUrl' in configuration")
            username = networkConfiguration.username?.takeIf { it.isNotBlank() }
                ?: throw NetworkException.ConfigFault("Missing 'username' in configuration")
            password = networkConfiguration.password?.takeIf { it.isNotBlank() }
                ?: throw NetworkException.ConfigFault("Missing 'password' in configuration")
            deviceId = networkConfiguration.deviceId?.takeIf { it.isNotBlank() }
                ?: throw NetworkException.ConfigFault("Missing 'deviceId' in configuration")
        }
        val response = try {
            // An AuthFault from this call is not retried by withToken, because withToken calls
            // refreshToken from its catch block.
            ngpApi.authorize(authorizationUrl, username, password, deviceId)
        } catch (e: ResponseException) {
            throw e.toNetworkException()
        }
        lock.withLock {
            // baseUrl is replaced only when the response names an endpoint; otherwise the stored
            // base URL is kept.
            response.endpoint?.let { networkConfiguration.baseUrl = it }
            networkConfiguration.token = response.token
            networkConfiguration.state = NetworkConfigurationState.AUTHORIZED
            networkConfiguration.save()
        }
        Log.d("Retrieved token", tag = LogTag.NETWORK)
    }

    /**
     * Fetches and runs the pending commands.
     */
    override fun refreshConfiguration(callback: (Result<Unit>) -> Unit) {
        // Commands run with one token retry; any error reaches the callback as a failed Result.
        executor.execute { callback(runCatching { withToken { processCommands() } }) }
    }

    // endregion

    // region Synchronization

    override fun sync(syncHeartbeat: Boolean, reason: NetworkSyncReason) {
        // Cheap early exit on the caller's thread; synchronize checks the state again under lock,
        // because the state can change before the task runs.
        if (state != NetworkState.RUNNING) return
        // The flag and reason are passed through unchanged; reason later decides whether trip
        // uploads are forced.
        executor.execute { synchronize(syncHeartbeat, reason) }
    }

    /**
     * One synchronization, on the caller's thread: heartbeat, NTP check, then, once authorized,
     * commands, user tags and the unsent trips, and finally the storage clean-up. Only runs while
     * the service is RUNNING.
     */
    fun synchronize(syncHeartbeat: Boolean, reason: NetworkSyncReason) {
        // A pass that finds the state STOPPED or already SYNCHRONIZING returns at once, so passes
        // never overlap and nothing runs after stop().
        lock.withLock {
            if (state != NetworkState.RUNNING) return
            state = NetworkState.SYNCHRONIZING
        }
        notifyStateChanged(NetworkState.SYNCHRONIZING)
        Log.d("Synchronizing: $reason", tag = LogTag.NETWORK)
        try {
            if (syncHeartbeat) {
                // Only requested by timer ticks and callers that pass true; the NTP check below
                // runs on every pass.
                sendHeartbeatIfDue()
            }
            checkNtpTimeIfDue()
            // Before authorization, only the heartbeat, the NTP check and the storage clean-up
            // run.
            if (lock.withLock { networkConfiguration.state } == NetworkConfigurationState.AUTHORIZED) {
                withToken { processCommands() }
                withToken { synchronizeUserTags() }
                // Any exception thrown inside this loop ends the whole pass: the remaining trips
                // and clearStorageIfRequired wait for the next sync.
                for (trip in tripDao.getUnsentTrips()) {
                    // Trips without a local entityId cannot be looked up and are skipped.
                    val tripId = trip.entityId ?: continue
                    // Only TIMER passes may defer young data; every other reason forces the
                    // upload, as the checks in synchronizeTrip show.
                    val result = withToken { synchronizeTrip(tripId, forceSync = reason != NetworkSyncReason.TIMER) }
                    // SUCCESS for a finished trip means it has been closed on the backend.
                    if (result == SyncResult.SUCCESS && trip.status == TripEntityStatus.FINISHED) {
                        // Only finished trips are marked SENT; an ongoing trip stays unsent so
                        // later passes keep uploading its new data.
                        tripDao.setTripState(tripId, EntityState.SENT)
                    }
                    Log.d("Synchronized trip '$tripId': $result", tag = LogTag.NETWORK)
                }
            }
            clearStorageIfRequired()
        } catch (e: Throwable) {
            // Logs every failure; AuthFault and ConfigFault also notify listeners. Here AuthFault
            // means the one refresh and retry in withToken failed as well.
            handleSyncFailure(e)
        } finally {
            lock.withLock {
                // Returns to RUNNING only if no stop() happened during the pass, so a stop is
                // never undone.
                if (state == NetworkState.SYNCHRONIZING) state = NetworkState.RUNNING
            }
            // Listeners are told the final state even when the pass failed.
            notifyStateChanged(state)
        }
    }

    /**
     * Sends the unsent data of the trip in one upload: the trip status (START or UPD while it goes
     * on, END or COMPLETE once finished) with the unsent locations, driving events, crashes and
     * distractions, which are then marked sent.
     */
    open fun synchronizeTrip(tripLocalId: Long, forceSync: Boolean): SyncResult {
        // Missing deviceId throws ConfigFault, which handleSyncFailure reports as an invalidated
        // configuration.
        val deviceId = lock.withLock { networkConfiguration.deviceId }
            ?: throw NetworkException.ConfigFault("Missing 'deviceId' in network configuration")
        val trip = tripDao.getActiveTrip(tripLocalId)
            ?: throw StorageException.WriteFailure("Cannot find trip with local identifier '$tripLocalId'")
        // Trips whose start or stop is still only possible are never uploaded; they are retried on
        // later passes.
        if (trip.status == TripEntityStatus.POSSIBLE_START || trip.status == TripEntityStatus.POSSIBLE_STOP) {
            return SyncResult.SKIPPED
        }
        val finished = trip.status == TripEntityStatus.FINISHED
        val locations = locationDao.findUnsentLocations(tripLocalId)
        val events = eventDao.findNotSentByTripId(tripLocalId)
        // Crashes and distractions not yet SENT are included, so a PARTIAL distraction is sent
        // again until it has ended.
        val crashes = crashDao.findByTripId(tripLocalId).filter { it.state != EntityState.SENT }
        val distractions = distractionDao.findAllByTripId(tripLocalId).filter { it.state != EntityState.SENT }
        // The oldest timestamp across all four kinds of unsent data; it is null only when all four
        // lists are empty.
        val oldest = listOfNotNull(
            locations.minOfOrNull { it.timestamp },
            events.minOfOrNull { it.timestamp },
            crashes.minOfOrNull { it.timestamp },
            distractions.minOfOrNull { it.timestamp },
        ).minOrNull()
        // A finished trip goes on even with nothing unsent, so its END or COMPLETE status is still
        // sent.
        if (oldest == null && !finished) return SyncResult.SKIPPED
        // Defers young data on timer passes: with syncInterval 60000 and elapsedMillis 20000 for
        // the oldest item, 20000 < 60000 gives SKIPPED. A forced pass or a finished trip uploads
        // it anyway.
        if (oldest != null && !finished && !forceSync && oldest.elapsedMillis < remoteConfiguration.syncInterval) {
            return SyncResult.SKIPPED
        }
        // Not finished and PARTIAL gives UPD, not finished otherwise gives START, finished and
        // PARTIAL gives END, and finished otherwise gives COMPLETE for a trip sent in one upload.
        val type = when {
            !finished -> if (trip.state == EntityState.PARTIAL) NgpEventType.UPD else NgpEventType.START
            trip.state == EntityState.PARTIAL -> NgpEventType.END
            else -> NgpEventType.COMPLETE
        }
        // One status event carries everything: locations as measurements, then distractions,
        // crashes and driving events as nested events.
        val statusEvent = requestBuilder.tripStatusEvent(trip, type)
        statusEvent.addMeasurements(locations.map { requestBuilder.sampleMeasurement(it) })
        statusEvent.addEvents(distractions.map { requestBuilder.distanceEvent(it) })
        statusEvent.addEvents(crashes.map { requestBuilder.crashEvent(it, trip) })
        statusEvent.addEvents(events.map { requestBuilder.motionEvent(it, trip) })

        // If this throws, nothing below runs: no state is marked and the sequence number is not
        // advanced, so the same data is picked up again next pass.
        val response = sendEvents(requestBuilder.tripRootEvents(statusEvent, deviceId))
        // Advanced only after a successful send, so each sequence number matches one accepted trip
        // upload.
        requestBuilder.incrementSeqNo()

        // Items with a null id are not marked and would be selected again on the next pass.
        locationDao.updateStates(locations.mapNotNull { it.id }, EntityState.SENT)
        eventDao.updateStates(events.mapNotNull { it.id }, EntityState.SENT)
        crashDao.updateStates(crashes.mapNotNull { it.entityId }, EntityState.SENT)
        // A distraction still going on has only sent its start.
        val (ongoing, ended) = distractions.partition { it.duration == null }
        // PARTIAL keeps ongoing distractions selectable by the != SENT filter, so their end is
        // sent once they have a duration.
        distractionDao.updateStates(ongoing.mapNotNull { it.id }, EntityState.PARTIAL)
        distractionDao.updateStates(ended.mapNotNull { it.id }, EntityState.SENT)
        // Marks the trip PARTIAL so its next upload is UPD, or END once finished.
        if (!finished) tripDao.setTripState(tripLocalId, EntityState.PARTIAL)
        // The remote id is taken only from START or COMPLETE responses; a null response or a null
        // id leaves the trip without one.
        if (type == NgpEventType.START || type == NgpEventType.COMPLETE) {
            response?.id?.let { remoteId ->
                tripDao.setTripRemoteId(tripLocalId, remoteId)
                // Reads the trip again after storing the id, so listeners get a Trip that carries
                // the new remote id.
                tripDao.getActiveTrip(tripLocalId)?.let { notifyRemoteTripIdUpdated(it.toTrip()) }
            }
        }
        return SyncResult.SUCCESS
    }

    /**
     * Uploads events with the current token.
     *
     * @throws NetworkException.AuthFault when the token is expired or refused
     */
    @Throws(NetworkException::class, ResponseException::class)
    fun sendEvents(rootEvents: NgpRootEvents): NgpSendEventsReponse? {
        // endpoint() throws before any request when the base URL or token is missing; a missing
        // token is an AuthFault, which withToken answers with a refresh.
        val (baseUrl, token) = endpoint()
        return try {
            ngpApi.sendEvents(baseUrl, token, rootEvents)
        } catch (e: ResponseException) {
            throw e.toNetworkException()
        }
    }

    /**
     * Expression body that forwards to sendTripIdUpdatedEvent; synchronizeTrip calls it after
     * storing a remote trip id.
     */
    fun notifyRemoteTripIdUpdated(trip: Trip) = sendTripIdUpdatedEvent(trip)

    // endregion

    // region Commands

    /**
     * Runs each pending command and reports its result.
     */
    fun processCommands() {
        val (baseUrl, token) = endpoint()
        val deviceId = requireDeviceId()
        val commands = try {
            // The two nulls fetch commands without a device id or hardware version;
            // checkFirmwareUpdate passes both for its own fetch.
            ngpApi.fetchCommands(baseUrl, token, deviceId, null, null)
        } catch (e: ResponseException) {
            throw e.toNetworkException()
        }
        for (command in commands) {
            // Each result is reported right after its command runs. If reporting throws, the
            // commands after it are neither run nor reported in this pass, although earlier
            // configuration changes have already been applied.
            val (result, extras) = executeCommand(command)
            sendCommandResult(command.id, result, extras)
        }
    }

    /**
     * UPDATE_CONFIGURATION replaces the named remote configuration values; other commands fail.
     */
    private fun executeCommand(command: NgpCommandResponse): Pair<NetworkCommandResult, Map<String, String?>> =
        when (command.name) {
            // Parameters default to empty, which reapplies the current values. An unparsable
            // number throws IllegalArgumentException, which is caught and reported as FAILURE with
            // its message.
            UPDATE_CONFIGURATION_COMMAND -> try {
                val updated = remoteConfiguration.updated(command.parameters.orEmpty())
                configurationManager.setRemoteConfiguration(updated)
                Log.i("Remote configuration updated by command '${command.id}'", tag = LogTag.NETWORK)
                NetworkCommandResult.COMPLETE to emptyMap()
            } catch (e: Exception) {
                Log.w("Command '${command.id}' failed", throwable = e, tag = LogTag.NETWORK)
                NetworkCommandResult.FAILURE to mapOf("error" to e.message)
            }
            else -> NetworkCommandResult.FAILURE to mapOf("error" to "Unsupported command '${command.name}'")
        }

    fun sendCommandResult(commandId: String, result: NetworkCommandResult, extras: Map<String, String?>) {
        // Drops null values, so mapOf("error" to null) is sent as an empty context.
        val context = extras.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        sendEvents(requestBuilder.configurationUpdateRootEvents(commandId, result, requireDeviceId(), context))
    }

    // endregion

    // region Devices

    /**
     * Marks the user's tags known here as primary or not, as the backend says.
     */
    fun synchronizeUserTags() {
        val (baseUrl, token) = endpoint()
        val tags = try {
            ngpApi.fetchUserTags(baseUrl, token, requireDeviceId())
        } catch (e: ResponseException) {
            throw e.toNetworkException()
        }
        // Ids of the backend tags flagged primary; every tag not in this list is written as not
        // primary.
        val primaryIds = tags.filter { it.primary }.map { it.deviceId }
        // Tags with no local device are ignored; only devices stored here are updated.
        val devices = tags.mapNotNull { deviceDao.findById(it.deviceId) }
        for (device in devices) {
            // This update writes the primary flag.
            deviceDao.updateConnected(device.id, device.id in primaryIds)
        }
        // Read again after the updates, so the log and the listeners see the flags that were just
        // written; a device removed in between drops out.
        val updated = devices.mapNotNull { deviceDao.findById(it.id) }
        Log.d("Synchronized user tags:\n${updated.joinToString("\n") { " - id=${it.id} -> primary=${it.primary})" }}", tag = LogTag.NETWORK)
        val deviceInfos = updated.map { it.toDeviceModel() }
        notifyUserDevicesSynchronized(deviceInfos)
    }

    override fun reportAnomaly(anomaly: NetworkAnomaly, callback: (Result<Unit>) -> Unit) {
        // Runs with one token retry on the executor; the outcome reaches the callback as a Result.
        executor.execute { callback(runCatching { withToken { sendAnomaly(anomaly) } }) }
    }

    fun sendAnomaly(anomaly: NetworkAnomaly) {
        sendEvents(requestBuilder.anomalyRootEvents(anomaly, requireDeviceId()))
    }

    override fun requestDeviceConfig(
        device: DeviceInfo,
        firmwareVersion: Version,
        hardwareVersion: Version,
        callback: (Result<DeviceUpdateInfo>) -> Unit
    ) {
        executor.execute {
            // Any failure, including an unresolved AuthFault, reaches the callback as a failed
            // Result.
            callback(runCatching { withToken { checkFirmwareUpdate(device, firmwareVersion, hardwareVersion) } })
        }
    }

    /**
     * A pending FIRMWARE_UPDATE command for the device names the firmware to install; without one
     * the device stays on its firmware.
     */
    fun checkFirmwareUpdate(device: DeviceInfo, firmwareVersion: Version, hardwareVersion: Version): DeviceUpdateInfo {
        val (baseUrl, token) = endpoint()
        val commands = try {
            // Fetches with the device id and hardware version; commands other than FIRMWARE_UPDATE
            // are neither run nor reported here.
            ngpApi.fetchCommands(baseUrl, token, requireDeviceId(), device.id, hardwareVersion.getVersionForServer())
        } catch (e: ResponseException) {
            throw e.toNetworkException()
        }
        val current = firmwareVersion.getVersionForServer()
        // Only the first FIRMWARE_UPDATE command is used. Without one, operationId, sensorModel
        // and downloadUrl are null and serverFirmware equals currentFirmware.
        val command = commands.firstOrNull { it.name == FIRMWARE_UPDATE_COMMAND }
        return DeviceUpdateInfo(
            operationId = command?.id,
            sensorModel = command?.parameters?.get("model"),
            device = device,
            currentFirmware = current,
            serverFirmware = command?.parameters?.get("version") ?: current,
            downloadUrl = command?.parameters?.get("url"),
        )
    }

    override fun downloadFirmware(sensor: DeviceUpdateInfo, localUrl: String, callback: (Result<Unit>) -> Unit) {
        executor.execute {
            callback(runCatching {
                // The model comes from the command parameters found by checkFirmwareUpdate;
                // without it the download fails with ClientFault.
                val sensorModel = sensor.sensorModel
                    ?: throw NetworkException.ClientFault("Missing sensor model for firmware '${sensor.serverFirmware}'")
                // The download uses the authorization URL and the registration credentials, not
                // the base URL and token, so it is not wrapped in withToken.
                val (url, username, password) = lock.withLock {
                    Triple(networkConfiguration.authorizationUrl, networkConfiguration.username, networkConfiguration.password)
                }
                if (url.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) {
                    throw NetworkException.ConfigFault("Missing registration in configuration")
                }
                try {
                    ngpApi.downloadFirmware(url, username, password, sensorModel, sensor.serverFirmware, localUrl)
                } catch (e: ResponseException) {
                    throw e.toNetworkException()
                }
            })
        }
    }

    override fun renameDevice(device: DeviceUpdateInfo, name: String, callback: (Result<Unit>) -> Unit) {
        // Fails at once on the caller's thread without using the executor.
        callback(Result.failure(NetworkException.ClientFault("Devices can't be renamed on NGP")))
    }

    // endregion

    // region NgpCallback

    override fun instanceId(client: NgpClient): String? = lock.withLock { networkConfiguration.instanceId }

    /**
     * Passes additionalHTTPHeaders through unchanged; as NgpCallback states, these may replace the
     * client's own Accept and User-Agent.
     */
    override fun additionalHeaders(client: NgpClient): Map<String, String> = additionalHTTPHeaders

    /**
     * Always GZIP, so event uploads are always sent compressed.
     */
    override fun contentEncoding(client: NgpClient): ContentEncoding = ContentEncoding.GZIP

    /**
     * Every byte count the client reports is added to the data usage records.
     */
    override fun onBytesTransferred(client: NgpClient, bytes: Long) = recordDataUsage(bytes)

    // endregion

    /**
     * Runs [block]; when the token turns out expired or refused, gets a new one and runs it again.
     */
    fun <T> withToken(block: () -> T): T =
        try {
            // Runs the block at most twice. A second AuthFault, or one thrown by refreshToken
            // itself, propagates to the caller.
            block()
        } catch (e: NetworkException.AuthFault) {
            Log.i("Access token refused (${e.message}): refreshing it", tag = LogTag.NETWORK)
            refreshToken()
            block()
        }

    /**
     * The base URL and a token that has not expired.
     */
    private fun endpoint(): Pair<String, String> {
        // Reads both values in one locked step, so a refresh running at the same time cannot pair
        // one token's URL with another token.
        val (baseUrl, token) = lock.withLock { networkConfiguration.baseUrl to networkConfiguration.token }
        // A missing URL is a ConfigFault, which withToken does not retry; a missing token is an
        // AuthFault, which withToken answers with a refresh.
        if (baseUrl.isNullOrBlank()) throw NetworkException.ConfigFault("Missing 'baseUrl' in configuration")
        if (token.isNullOrBlank()) throw NetworkException.AuthFault("Missing 'token' in configuration")
        TokenValidation.validate(token)
        return baseUrl to token
    }

    /**
     * Throws ConfigFault when no device has been registered.
     */
    private fun requireDeviceId(): String = lock.withLock { networkConfiguration.deviceId }
        ?: throw NetworkException.ConfigFault("Missing 'deviceId' in configuration")

    private fun handleSyncFailure(e: Throwable) {
        Log.w("Synchronization failed", throwable = e, tag = LogTag.NETWORK)
        // Only these two fault types reach listeners; network and service faults are only logged
        // and retried on the next tick.
        when (e) {
            is NetworkException.AuthFault -> notifyUnauthorized(e)
            is NetworkException.ConfigFault -> notifyConfigurationInvalidated(registration)
            else -> Unit
        }
    }

    /**
     * 401 and 403 mean the credentials or the token are refused, 409 a conflict on the backend;
     * other failures pass through.
     */
    private fun ResponseException.toNetworkException(): Throwable = when (code) {
        // These AuthFaults are what withToken catches to refresh the token; 409 as ServiceFault
        // and other codes are not retried.
        HttpsURLConnection.HTTP_UNAUTHORIZED, HttpsURLConnection.HTTP_FORBIDDEN -> NetworkException.AuthFault(message, this)
        HttpsURLConnection.HTTP_CONFLICT -> NetworkException.ServiceFault(message, this)
        else -> this
    }

    /**
     * Absent keys keep the current value; a present but non-numeric value throws, which
     * executeCommand reports as FAILURE.
     */
    private fun RemoteConfiguration.updated(values: Map<String, String>): RemoteConfiguration {
        fun long(key: String, default: Long) = values[key]?.let { it.toLongOrNull() ?: throw IllegalArgumentException("'$key' is not a number: $it") } ?: default
        // Parsed as a Long and then narrowed with toInt, which keeps the low 32 bits of values
        // outside the Int range.
        fun int(key: String, default: Int) = long(key, default.toLong()).toInt()
        return copy(
            syncInterval = long("syncInterval", syncInterval),
            syncHeartbeatInterval = long("syncHeartbeatInterval", syncHeartbeatInterval),
            ntpTimeout = long("ntpTimeout", ntpTimeout),
            syncDataRetentionInterval = long("syncDataRetentionInterval", syncDataRetentionInterval),
            syncMaxTripPoints = int("syncMaxTripPoints", syncMaxTripPoints),
            syncMaxEvents = int("syncMaxEvents", syncMaxEvents),
            syncMaxCrashes = int("syncMaxCrashes", syncMaxCrashes),
            syncMaxDistractions = int("syncMaxDistractions", syncMaxDistractions),
        )
    }

    /**
     * Compared with NgpCommandResponse.name when commands are run or searched for a firmware
     * update.
     */
    companion object {
        const val UPDATE_CONFIGURATION_COMMAND = "UPDATE_CONFIGURATION"
        const val FIRMWARE_UPDATE_COMMAND = "FIRMWARE_UPDATE"
    }
}
