/*
 * Sends trip data to the DriverMate backend through the NGP event API inherited from
 * NgpNetworkService. refreshToken reads credentials from the shared network configuration under
 * the lock, calls the authorize endpoint, then stores the returned token and optional base URL and
 * persists them. synchronizeTrip loops while the service state is SYNCHRONIZING. Each pass gathers
 * unsent locations, events, crashes and distractions up to a cutoff time, wraps them in one status
 * event, posts it through sendRootEvents and then marks what it sent. Configuration values are
 * copied into locals inside the lock, so the network calls run without holding it.
 */
package com.telnono.drivekit.network.implementation.drivermate

import com.telnono.drivekit.configuration.model.DataSyncMode
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.network.NetworkException
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.network.SyncResult
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.extensions.TokenValidation
import com.telnono.drivekit.network.implementation.ngp.NgpNetworkService
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventType
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpRootEvents
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpSendEventsReponse
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.drivekit.storage.entities.toTrip
import com.telnono.octokit.extensions.elapsedMillis
import com.telnono.octokit.extensions.filtered
import com.telnono.octokit.extensions.partitioned

import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.withLock

internal class DriverMateService : NgpNetworkService() {

    override val accessToken = "DriverMate"

    @Throws(NetworkException.ServiceFault::class, NetworkException.ClientFault::class, NetworkException.ConfigFault::class)
    override fun refreshToken() {
        // Declared outside the lock and assigned once inside it, so the values captured under the
        // lock are the ones the authorize call uses after the lock is released.
        val clientId: String
        val username: String
        val password: String
        val deviceId: String
        lock.withLock {
            // A missing clientId is reported as ConfigFault, unlike the other missing fields,
            // which are ClientFault.
            clientId = networkConfiguration.authorizationUrl?.takeIf { it.isNotBlank() }
                ?: throw NetworkException.ConfigFault("Missing required field(s) for authorization: ${networkConfiguration.missingFields}")

            // Blank values count as missing just like null ones, and any one of the three raises
            // ClientFault. The !! reads below run in the same locked block as this check.
            if(networkConfiguration.username.isNullOrBlank() || networkConfiguration.password.isNullOrBlank() || networkConfiguration.deviceId.isNullOrBlank() )
                throw NetworkException.ClientFault("Missing registration provided parameters in configuration")
            username = networkConfiguration.username!!
            password = networkConfiguration.password!!
            deviceId = networkConfiguration.deviceId!!
        }

        try {
            // clientId holds the configured authorization URL, and it is passed as the request
            // target.
            val response = ngpApi.authorize(authorizationUrl = clientId, username = username, password = password, deviceId = deviceId)
            // An endpoint in the response replaces the base URL that sendRootEvents reads later.
            // Without one, the current base URL is kept.
            response.endpoint?.let {
                Log.d("Setting authorization provided base URL to: $it", tag = LogTag.NETWORK)
                networkConfiguration.updateBaseUrl(it)
            }
            Log.d("Retrieved token", tag = LogTag.NETWORK)
            networkConfiguration.updateToken(response.token)

            // Runs after both the base URL and the token are updated, so the stored configuration
            // holds values from the same authorization response.
            networkConfiguration.persist()
        } catch (e: ResponseException) {
            // 409 is checked first, so it becomes ServiceFault even though it lies within
            // 400..499. For example, 404 becomes ClientFault, while 500 or 302 is rethrown
            // unchanged.
            when (e.code) {
                HttpsURLConnection.HTTP_CONFLICT -> throw NetworkException.ServiceFault(cause = e)
                in HttpsURLConnection.HTTP_BAD_REQUEST until HttpsURLConnection.HTTP_INTERNAL_ERROR -> throw NetworkException.ClientFault(
                    cause = e
                )
                else -> throw e
            }
        }
    }

    /**
     * Returns SUCCESS once an END or COMPLETE chunk is sent, or when a finished trip has nothing
     * left to send. It returns SKIPPED when stopped, when data is too fresh or when there is
     * nothing to send. Throws ConfigFault without a deviceId and StorageException when the trip is
     * not found.
     */
    override fun synchronizeTrip(tripLocalId: Long, forceSync: Boolean): SyncResult {
        val deviceId: String
        lock.withLock {
            deviceId = networkConfiguration.deviceId ?: throw NetworkException.ConfigFault("Missing 'deviceId' in network configuration")
        }
        // Each pass reads the trip again, because a START chunk sets its state to PARTIAL and the
        // next pass must then send UPD or END.
        while (state == NetworkState.SYNCHRONIZING) {
            val trip = tripDao.getActiveTrip(tripLocalId)
                    ?: throw StorageException.WriteFailure("Cannot find trip with local identifier '$tripLocalId'")
            // Trips in POSSIBLE_START or POSSIBLE_STOP status are not sent at all.
            if (trip.status == TripEntityStatus.POSSIBLE_START || trip.status == TripEntityStatus.POSSIBLE_STOP) {
                return SyncResult.SKIPPED.also { Log.d("Not synchronizing '${trip.type}' trip '${trip.remoteId}' because status is '${trip.status}': exiting with '$it'", tag = LogTag.NETWORK) }
            }
            val sync = remoteConfiguration

            // This set is given as the event types to both the timestamp query and the event
            // query. Online trips use every type except DRIVE and PARK, and other trips use all
            // types.
            val excludedActivityTypes = if (trip.type == ConnectivityEntity.ONLINE)
                ActivityType.allTypes() - ActivityType.DRIVE - ActivityType.PARK
            else ActivityType.allTypes()
            val minUnsentTimestamp = tripDao.getMinUnsentTimestamp(tripLocalId, eventTypes = excludedActivityTypes)
            // With no unsent data, a finished trip already in PARTIAL state gets a bare END status
            // and a finished trip in any other state needs nothing. An ongoing trip is skipped.
            if (minUnsentTimestamp == null) {
                if (trip.status == TripEntityStatus.FINISHED) {
                    if (trip.state == EntityState.PARTIAL) {
                        Log.d("No additional data to send for finished '${trip.type}' trip '${trip.remoteId}': sending and empty '${NgpEventType.END}' event", tag = LogTag.NETWORK, target = LogTarget.LOCAL)
                        sendEvents(requestBuilder.tripStatusRootEvents(trip, NgpEventType.END, deviceId))
                        // The sequence number advances after each sent request, the same as after
                        // sendRootEvents below.
                        requestBuilder.incrementSeqNo()
                    } else {
                        Log.d("No additional data to send for finished '${trip.type}' trip '${trip.remoteId}'", tag = LogTag.NETWORK, target = LogTarget.LOCAL)
                    }
                    return SyncResult.SUCCESS
                }
                return SyncResult.SKIPPED.also { Log.d("No additional data to send for ongoing '${trip.type}' trip '${trip.remoteId}': exiting with '$it'", tag = LogTag.NETWORK, target = LogTarget.LOCAL) }
            }
            // An ongoing trip waits until its oldest unsent item is at least syncInterval old,
            // unless forceSync is set. Finished trips are sent regardless of age.
            if (trip.status != TripEntityStatus.FINISHED && minUnsentTimestamp.elapsedMillis < sync.syncInterval && !forceSync) {
                return SyncResult.SKIPPED.also { Log.d("Too fresh data to send for ongoing '${trip.type}' trip '${trip.remoteId}': exiting with '$it'", tag = LogTag.NETWORK, target = LogTarget.LOCAL) }
            }
            val unsentLocations = locationDao.findUnsentLocations(tripLocalId)
            val allChunkLocations = unsentLocations
            val unsentEvents = eventDao.findNotSentByTripIdAndTypes(tripLocalId, excludedActivityTypes)
            val unsentCrashes = crashDao.findByTripId(tripLocalId).filter { it.state != EntityState.SENT }
            val unsentDistractions = distractionDao.findPendingByTripId(tripLocalId)
            // Example: an online trip whose oldest unsent item is at 1,000,000 ms gets a deadline
            // of 1,300,000 ms. Other trips get 24 hours.
            val requestDeadline = minUnsentTimestamp + if (trip.type == ConnectivityEntity.ONLINE)
                TimeUnit.MINUTES.toMillis(5)
            else TimeUnit.HOURS.toMillis(24)
            // Each entry is the greatest timestamp among that list's first max-count items, or
            // null when the list is empty.
            val timestamps = listOf(
                    allChunkLocations.take(sync.syncMaxTripPoints).maxOfOrNull { it.timestamp },
                    unsentEvents.take(sync.syncMaxEvents).maxOfOrNull { it.timestamp },
                    unsentCrashes.take(sync.syncMaxCrashes).maxOfOrNull { it.timestamp },
                    unsentDistractions.take(sync.syncMaxDistractions).maxOfOrNull { it.timestamp }
            )
            // Sync up to the earliest of the per-batch latest timestamps, never past the request deadline
            val endTime = minOf(timestamps.filterNotNull().minOrNull() ?: requestDeadline, requestDeadline)

            // Example: with a location cap reached at t=200, an event cap at t=150 and a deadline
            // of 300, endTime is 150. Later items stay unsent for the next pass.
            val (filteredLocations, hasMoreLocations) = allChunkLocations.filtered { it.timestamp <= endTime }
            val (filteredEvents, hasMoreEvents) = unsentEvents.filtered { it.timestamp <= endTime }
            val (filteredCrashes, hasMoreCrashes) = unsentCrashes.filtered { it.timestamp <= endTime }
            val (filteredDistractions, hasMoreDistractions) = unsentDistractions.filtered { it.timestamp <= endTime }
            // Any item beyond endTime, or any unsent location at all, counts as new data. That
            // makes a finished trip send UPD or START instead of END or COMPLETE.
            val hasNewEvents = hasMoreLocations || hasMoreDistractions || hasMoreCrashes || hasMoreEvents || unsentLocations.isNotEmpty()
            // An ongoing trip sends UPD if PARTIAL, else START. A finished PARTIAL trip sends UPD
            // while data remains, else END. A finished trip in any other state sends START while
            // data remains, else COMPLETE.
            val type = when {
                trip.status != TripEntityStatus.FINISHED -> when (trip.state) {
                    EntityState.PARTIAL -> NgpEventType.UPD
                    else -> NgpEventType.START
                }
                trip.state == EntityState.PARTIAL -> when {
                    hasNewEvents -> NgpEventType.UPD
                    else -> NgpEventType.END
                }
                hasNewEvents -> NgpEventType.START
                else -> NgpEventType.COMPLETE
            }
            // COMPLETE mode sends every filtered location. PRIVACY mode sends the trip's first
            // stored location for START, its last for END, and the first and last filtered
            // locations for COMPLETE, with none for UPD. Any other mode sends no measurements.
            val measurements = when (configuration.dataSyncMode) {
                DataSyncMode.COMPLETE -> filteredLocations.map { requestBuilder.sampleMeasurement(it) }
                DataSyncMode.PRIVACY -> when (type) {
                    NgpEventType.START -> {
                        // In privacy mode an ongoing trip needs a location in this chunk before it
                        // can start. A finished trip starts anyway.
                        if (filteredLocations.isEmpty() && trip.status != TripEntityStatus.FINISHED)
                            return SyncResult.SKIPPED.also { Log.d("No first location to send for ongoing '${trip.type}' trip '${trip.remoteId}': exiting with '$it'", tag = LogTag.NETWORK, target = LogTarget.LOCAL) }
                        locationDao.findFirst(tripLocalId)?.let { listOf(requestBuilder.sampleMeasurement(it)) } ?: emptyList()
                    }
                    NgpEventType.END -> locationDao.findLast(tripLocalId)?.let { listOf(requestBuilder.sampleMeasurement(it)) } ?: emptyList()
                    NgpEventType.COMPLETE -> listOfNotNull(filteredLocations.firstOrNull(), filteredLocations.lastOrNull()).map { requestBuilder.sampleMeasurement(it) }
                    else -> emptyList()
                }
                else -> emptyList()
            }
            // Add status event, measurements and events
            val statusEvent = requestBuilder.tripStatusEvent(trip, type)
            statusEvent.addMeasurements(measurements)
            statusEvent.addEvents(filteredDistractions.map { requestBuilder.distanceEvent(it) })
            statusEvent.addEvents(filteredCrashes.map { requestBuilder.crashEvent(it, trip) })
            statusEvent.addEvents(filteredEvents.map { requestBuilder.motionEvent(it, trip) })

            // Avoid sending empty chunks, except for END events or in privacy mode
            if (statusEvent.status != NgpEventType.END && !statusEvent.hasEvents() && !statusEvent.hasMeasurements() && configuration.dataSyncMode != DataSyncMode.PRIVACY) {
                Log.d("Skipping '${trip.type}' trip '${trip.remoteId}' chunk sync since no additional events or measurements have been generated", tag = LogTag.NETWORK)
                return SyncResult.SKIPPED
            }
            // Read only for logging, and shown as "0" when the context has no SEQ entry.
            val seqNo = statusEvent.context?.get("SEQ") ?: "0"
            Log.d("Synchronizing '${trip.type}' trip '${trip.remoteId}' chunk with seqNo: $seqNo", tag = LogTag.NETWORK, target = LogTarget.LOCAL)
            val response = sendRootEvents(requestBuilder.tripRootEvents(statusEvent, deviceId))
            // Reached only if the send did not throw. On an exception, neither the sequence number
            // nor any row state changes.
            requestBuilder.incrementSeqNo()
            // Only a START chunk moves the trip to PARTIAL and records the remote id, so later
            // passes send UPD or END.
            if (statusEvent.status == NgpEventType.START) {
                tripDao.setTripState(tripLocalId, EntityState.PARTIAL)
                response?.let {
                    // The response id is the trip's remote id. The trip is read again so listeners
                    // get the updated entity.
                    it.id?.let { remoteId -> tripDao.setTripRemoteId(tripLocalId, remoteId) }

                    // Listeners are notified only when the trip can still be read as active.
                    tripDao.getActiveTrip(tripLocalId)?.let { tripEntity -> notifyRemoteTripIdUpdated(tripEntity.toTrip()) }
                }
            }
            // The group whose duration is null is marked PARTIAL, and the rest are marked SENT.
            val (endedDistractions, ongoingDistractions) = filteredDistractions.partitioned { it.duration == null }
            // States are updated by id, and rows without an id are dropped by mapNotNull. Crashes
            // are keyed by entityId instead.
            locationDao.updateStates(filteredLocations.mapNotNull { it.id }, EntityState.SENT)
            distractionDao.updateStates(endedDistractions.mapNotNull { it.id }, EntityState.PARTIAL)
            distractionDao.updateStates(ongoingDistractions.mapNotNull { it.id }, EntityState.SENT)
            eventDao.updateStates(filteredEvents.mapNotNull { it.id }, EntityState.SENT)
            crashDao.updateStates(filteredCrashes.mapNotNull { it.entityId }, EntityState.SENT)
            // END and COMPLETE finish the sync. START and UPD loop again to send the next chunk.
            if (statusEvent.status == NgpEventType.END || statusEvent.status == NgpEventType.COMPLETE)
                return SyncResult.SUCCESS
        }
        // Reached when the state leaves SYNCHRONIZING before a pass begins.
        Log.d("Not synchronizing trip data because synchronization has been forcefully stopped", tag = LogTag.NETWORK)
        return SyncResult.SKIPPED
    }

    /**
     * May return null, and synchronizeTrip then stores no remote id.
     */
    @Throws(NetworkException.ServiceFault::class, NetworkException.AuthFault::class, NetworkException.ConfigFault::class, NetworkException.SyncFault::class, ResponseException::class)
    fun sendRootEvents(rootEvents: NgpRootEvents): NgpSendEventsReponse? {
        val baseUrl: String
        val token: String
        lock.withLock {
            // Null and blank values are both rejected. A missing base URL raises ConfigFault, but
            // a missing token raises SyncFault.
            baseUrl = networkConfiguration.baseUrl.takeIf { it?.isNotBlank() == true }
                ?: throw NetworkException.ConfigFault("Missing 'baseUrl' in configuration")
            token = networkConfiguration.token.takeIf { it?.isNotBlank() == true }
                    ?: throw NetworkException.SyncFault("Missing 'token' in configuration")
        }
        // Runs outside the lock, on the token copied above, before any request is made.
        TokenValidation.validate(token)
        return try {
            ngpApi.sendEvents(baseUrl, token, rootEvents)
        } catch (e: ResponseException) {
            // 401 and 403 become AuthFault, 409 ServiceFault; any other status is rethrown as the
            // original ResponseException.
            when (e.code) {
                HttpsURLConnection.HTTP_UNAUTHORIZED -> throw NetworkException.AuthFault(cause = e)
                HttpsURLConnection.HTTP_CONFLICT -> throw NetworkException.ServiceFault(cause = e)
                HttpsURLConnection.HTTP_FORBIDDEN -> throw NetworkException.AuthFault(cause = e)
                else -> throw e
            }
        }
    }
}
