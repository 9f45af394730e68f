package com.telnono.drivekit.shared

import com.telnono.drivekit.shared.model.DKException
import com.telnono.drivekit.shared.model.DKTrip
import com.telnono.drivekit.shared.model.DKTripLocation
import com.telnono.drivekit.shared.model.toDKTripLocation
import com.telnono.drivekit.storage.dao.LocationDao
import com.telnono.drivekit.storage.dao.TripDao
import com.telnono.octokit.common.executeOnMainThread
import com.telnono.octokit.extensions.launchCatchingOn
import org.koin.core.component.KoinScopeComponent
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches the valid locations of a trip.
 * @param trip The [DKTrip] the locations refer to.
 */
@Throws(DKException::class)
suspend fun DriveKit.Companion.fetchLocations(trip: DKTrip): List<DKTripLocation> = suspendCoroutine { cont ->
    this.fetchLocations(trip) {
        // A failed result skips the resume here and resumes with its exception below, so the
        // continuation is resumed once.
        if (it.isSuccess)
            cont.resume(it.getOrThrow())
        it.exceptionOrNull()?.let { t ->
            cont.resumeWithException(t)
        }
    }
}

/**
 * Fetches the valid locations of a trip.
 * @param trip The [DKTrip] the locations refer to.
 * @param callback The callback called once the locations have been fetched.
 */
fun DriveKit.Companion.fetchLocations(trip: DKTrip,
                                      callback: (Result<List<DKTripLocation>>) -> Unit) {
    // Without a DriveKit instance the callback receives a failure on the main thread
    driveKit?.fetchLocations(trip, callback)
        ?: executeOnMainThread { callback(Result.failure(DKException())) }
}

/**
 * Fetches the valid locations of a trip.
 * @param trip The [DKTrip] the locations refer to.
 * @param callback The callback called once the locations have been fetched.
 */
fun DriveKit.fetchLocations(trip: DKTrip,
                            callback:
                            (Result<List<DKTripLocation>>) -> Unit) {
    // Exceptions from the block reach the callback through the inner catch, which posts the
    // failure on the main thread.
    this.executor.launchCatchingOn(callback) {
        try {
            var locations = emptyList<DKTripLocation>()
            // A trip without a remote id has never been stored, so the empty list is returned as a
            // success.
            trip.remoteId?.let { tripRemoteId ->
                val scope = when (this@fetchLocations) {
                    is KoinScopeComponent -> scope
                    else -> koin.scopeRegistry.rootScope
                }
                // The DAOs come from the Koin scope of this instance when it has one, otherwise
                // from the root scope.
                val locationDao: LocationDao = scope.get()
                val tripDao: TripDao = scope.get()
                // An unknown trip or one without an entity id leaves the list empty, so the
                // callback gets success with no locations instead of an error.
                tripDao.getTripByRemoteId(tripRemoteId.toLong())?.entityId?.let { tripEntityId ->
                    locations = locationDao
                        .findByTripId(tripEntityId.toLong())
                        .filter { it.valid }.map {it.toDKTripLocation() }
                }
            }
            // The callback always runs on the main thread, whether the result is a success or a
            // failure.
            executeOnMainThread { callback(Result.success(locations)) }
        } catch (e: Throwable) {
            executeOnMainThread { callback(Result.failure(e)) }
        }
    }
}
