/*
 * Estimates where a trip really began by walking back from its first recorded location through
 * recently exited geofence regions and, possibly, the last location of a previous trip, then
 * stores the chosen coordinate as the trip's origin. start() subscribes a geofencing listener and
 * a trip-detector listener, passing both the single-thread executor. Region exits fill a 50-slot
 * ring buffer. A trip start runs estimateOrigin, which reads that buffer and the repositories,
 * checks candidates newest-first against fixed distance and time limits, and clears the buffer
 * when it finishes. stop() unsubscribes, empties the buffer and returns to IDLE; start/stop
 * changes happen under the lock and signal the condition.
 */
package com.telnono.drivekit.trip.triporiginestimator.implementation

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.geofencing.GeofencingManager
import com.telnono.drivekit.geofencing.model.GeofenceRegion
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.ConnectivityState
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripDetectionMode
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.drivekit.trip.triporiginestimator.model.OriginCandidate
import com.telnono.drivekit.trip.triporiginestimator.model.OriginEstimatorState
import com.telnono.drivekit.trip.triporiginestimator.model.OriginSource
import com.telnono.drivekit.common.Coordinate
import com.telnono.octokit.common.RingBuffer
import com.telnono.octokit.extensions.launchAfter
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

/**
 * Collaborators are resolved from the Koin scope when an instance is constructed. Lifecycle is
 * start()/stop(), tracked by state.
 */
internal open class TripOriginEstimator : ScopedKoinComponent {

    //region fields

    private val configurationManager by WeakReferenceDelegate(scope.get<ConfigurationManager>())
    /**
     * Reads go through the delegate and can yield null, so every use is a safe call; a null
     * manager means start() subscribes nothing and stop() unsubscribes nothing.
     */
    private val geofencingManager by WeakReferenceDelegate(scope.get<GeofencingManager>())
    /**
     * Its onTripStarted callback is the only event that triggers origin estimation.
     */
    private val tripDetector by WeakReferenceDelegate(scope.get<TripDetector>())

    /**
     * Resolved once, on first access, in Koin's default lazy mode; it uses the component's own
     * scope when it is a KoinScopeComponent and rootScope otherwise.
     */
    private val locationRepository by lazy(KoinPlatformTools.defaultLazyMode()) {
        if (this is KoinScopeComponent)
            scope.get<LocationRepository>()
        else
            rootScope.get<LocationRepository>()
    }

    /**
     * A TripRepository, resolved like locationRepository. It supplies the previous trip's id and
     * receives every computed origin through setTripLocation.
     */
    private val originRepository by lazy(KoinPlatformTools.defaultLazyMode()) {
        if (this is KoinScopeComponent)
            scope.get<TripRepository>()
        else
            rootScope.get<TripRepository>()
    }

    /**
     * Guards state changes in start() and stop(); estimateOrigin and the buffer listener do not
     * take it.
     */
    val lock: Lock = ReentrantLock()
    /**
     * Signalled after each state change; this class never awaits it.
     */
    val condition: Condition = lock.newCondition()
    /**
     * One worker thread, so the delayed manual-mode estimation runs on the same thread that is
     * handed to both subscriptions.
     */
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds up to 50 exited regions, the region candidates for the next estimation. It is emptied
     * by stop() and at the end of every estimateOrigin call that reaches its try block.
     */
    val regionBuffer = RingBuffer<GeofenceRegion>(50)

    /**
     * IDLE or RUNNING here; start only acts from IDLE and stop only from RUNNING, so repeated
     * calls are no-ops.
     */
    var state = OriginEstimatorState.IDLE

    //endregion

    //region companion object

    companion object {
        /**
         * Max allowed (straight) distance between the first location of a trip and the last location of the previous trip.
         */
        const val MAX_TRIP_START_DISTANCE = 1600.0

        /**
         * Max allowed (straight) distance between the first location of a trip and a monitored region exited before it.
         */
        const val MAX_REGION_TO_START_DISTANCE = 1200.0

        /**
         * Max allowed (straight) distance between the first monitored region of the chain and the last location of the previous trip.
         */
        const val MAX_FIRST_REGION_DISTANCE = 600.0

        /**
         * Max allowed (straight) distance between two **consecutive** monitored regions.
         */
        const val MAX_PREVIOUS_REGION_DISTANCE = 600.0

        /**
         * Max allowed (elapsed) time between the last location of the previous trip and the following origin candidate.
         */
        val MAX_ENDPOINT_ELAPSED_MILLIS = TimeUnit.DAYS.toMillis(2)

        /**
         * Max allowed (elapsed) time between a monitored region exit and the first location of a trip.
         */
        val MAX_REGION_ELAPSED_MILLIS = TimeUnit.MINUTES.toMillis(15)

        /**
         * Max allowed (elapsed) time between two **consecutive** monitored region exits.
         */
        val MAX_PREVIOUS_REGION_ELAPSED_MILLIS = TimeUnit.MINUTES.toMillis(10)
    }

    //endregion

    //region listeners

    private val geofencingListener = object : GeofencingListener {

        // Changes to the monitored set are ignored; only exits feed the buffer.
        override fun onGeofencingMonitoredRegionsChanged(regions: List<GeofenceRegion>) {

        }

        // Every exit is buffered, even one without an exitTime; estimateOrigin drops those later.
        override fun onGeofencingRegionExit(region: GeofenceRegion) {
            // add the region to the ring buffer
            regionBuffer.add(region)
        }
    }

    private val tripDetectorListener = object : TripDetectorListener {

        // Of all trip-detector callbacks, only onTripStarted has a body; the rest are no-ops.
        override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) {

        }

        override fun onTripStarted(trip: Trip) {
            // A missing configuration compares as not MANUAL, so estimation then runs immediately
            // on the calling thread.
            if (configurationManager?.getConfiguration()?.tripDetectionMode == TripDetectionMode.MANUAL) {
                // in manual mode the estimation is delayed by 10 seconds
                executor.launchAfter(10, TimeUnit.SECONDS) {
                    // Runs on the executor 10 seconds after the start event, so the first-location
                    // lookup happens that much later.
                    estimateOrigin(trip)
                }
            } else {
                estimateOrigin(trip)
            }
        }

        override fun onTripNotStarted(trip: Trip) {

        }

        override fun onTripStopped(trip: Trip) {

        }

        override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) {

        }

        override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) {

        }

        override fun onTripLocationUpdated(location: Location, trip: Trip?) {

        }

        override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {

        }
    }

    //endregion

    //region methods

    fun start() {
        lock.withLock {
            // The check and the state change happen under the same lock, so two concurrent start()
            // calls cannot both subscribe.
            if (state != OriginEstimatorState.IDLE) {
                Log.v("Not starting trip origin estimator because it is already running", target = LogTarget.CONSOLE, tag = LogTag.ESTIMATOR)
                return
            }

            Log.i("Starting trip origin estimator", tag = LogTag.ESTIMATOR)

            // subscribe to geofencing and trip detector events
            geofencingManager?.subscribe(geofencingListener, executor)
            // Both listeners get the same single-thread executor.
            tripDetector?.subscribe(tripDetectorListener, executor)

            // update status
            state = OriginEstimatorState.RUNNING

            // notify
            condition.signalAll()
        }
    }

    fun stop() {
        lock.withLock {
            // Stopping an IDLE estimator logs to the console only and changes nothing.
            if (state != OriginEstimatorState.RUNNING) {
                Log.v("Not stopping trip origin estimator because it is not running", target = LogTarget.CONSOLE, tag = LogTag.ESTIMATOR)
                return
            }

            Log.i("Stopping trip origin estimator", tag = LogTag.ESTIMATOR)

            // unsubscribe from geofencing and trip detector events
            geofencingManager?.unsubscribe(geofencingListener)
            // Unsubscribing before clearing the buffer means no further exits are buffered after
            // the clear.
            tripDetector?.unsubscribe(tripDetectorListener)

            // clear buffer
            regionBuffer.clear()

            // update status
            state = OriginEstimatorState.IDLE

            // notify
            condition.signalAll()
        }
    }

    /**
     * Chooses and stores one origin coordinate for trip. It returns early if the trip has no id or
     * no first location, and stores the first location directly in manual mode or for a trip with
     * a deviceId. Otherwise it builds candidates from buffered region exits plus an optional
     * previous-trip endpoint, orders them newest-first and walks them from a synthetic Start
     * candidate. Each step applies the limits for the pair of sources involved. Any Throwable is
     * logged and swallowed. The finally block clears the buffer on every path past the tripId
     * check.
     */
    fun estimateOrigin(trip: Trip) {
        val tripId = trip.id
        // Returning here skips the finally block, so buffered regions are kept for a later trip.
        if (tripId == null) {
            return
        }

        // Everything below, including the early returns, ends in the finally block that clears
        // regionBuffer.
        try {
            // get first location of trip
            val firstLocation = locationRepository.getFirstLocation(tripId)
            if (firstLocation == null) {
                Log.w("Not starting estimation of origin for trip '${trip.remoteId}' because first trip location could not be retrieved", tag = LogTag.ESTIMATOR)
                return
            }

            Log.v("Starting estimation of origin for trip '${trip.remoteId}'", tag = LogTag.ESTIMATOR)

            // check if the trip has been recorded by a device
            val external = trip.deviceId != null

            // check if trip detection is in manual mode
            val manual = configurationManager?.getConfiguration()?.tripDetectionMode == TripDetectionMode.MANUAL

            // in manual mode or for a trip recorded by an external device, skip origin computation and use first trip coordinate as origin
            if (external || manual) {
                Log.d("Using first trip location as origin of trip '${trip.remoteId}' because of '${if (manual) "manual" else "assisted"})'", tag = LogTag.ESTIMATOR)
                // The external check comes first, so a trip with a deviceId is logged as
                // "assisted" even in manual mode.
                originRepository.setTripLocation(tripId, firstLocation.coordinate)
                return
            }

            // create a list and populate it with the exited regions held in the buffer
            val originCandidates = ArrayList<OriginCandidate>()
            // Regions whose exitTime is null cannot be ordered in time and are skipped.
            regionBuffer.allElements.forEach { region ->
                region.exitTime?.let {
                    originCandidates.add(OriginCandidate(
                            coordinate = region.coordinate,
                            source = OriginSource.Region(region.id),
                            timestamp = it
                    ))
                }
            }

            // the last location recorded during the *previous* trip is added as origin candidate only if
            // at most MAX_ENDPOINT_ELAPSED_MILLIS elapsed between it and the first location of the new trip
            try {
                // get last trip from local storage
                val previousTrip = originRepository.getTripByTypeAndFlag(ConnectivityState.ONLINE, false)
                // The repository is asked for an ONLINE trip with the flag false. A null trip, or
                // one without an id, adds no endpoint candidate.
                previousTrip?.let { previousTrip ->
                    previousTrip.id?.let { previousTripId ->
                        // get last trip location from local storage
                        val coordinate: Coordinate
                        val timestamp: Long

                        // If the previous trip has no last location, return@let leaves only the
                        // inner lambda, so no endpoint is added and region candidates proceed.
                        locationRepository.getLastLocation(previousTripId)?.let {
                            coordinate = it.coordinate
                            timestamp = it.timestamp
                        } ?: return@let

                        val elapsedMillis = firstLocation.timestamp - timestamp
                        // Example: last location at 08:00 and first new location at 09:00 gives
                        // 3,600,000 ms, within 2 days (172,800,000 ms), so the endpoint is added.
                        if (elapsedMillis <= MAX_ENDPOINT_ELAPSED_MILLIS) {
                            val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                            Log.v("Adding last trip location endpoint at $coordinate because only $elapsedSeconds seconds elapsed", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                            // After adding it, regions exited strictly before the endpoint are
                            // removed. For example, with the endpoint at 10:00, exits at 09:55 go
                            // and exits at 10:05 stay. This leaves the endpoint as the oldest
                            // candidate.
                            originCandidates.add(OriginCandidate(
                                    coordinate = coordinate,
                                    source = OriginSource.Endpoint,
                                    timestamp = timestamp
                            ))

                            // remove candidates older than the last location of the previous trip
                            originCandidates.removeAll { it.timestamp < timestamp }
                        } else {
                            val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                            val maxElapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(MAX_ENDPOINT_ELAPSED_MILLIS)
                            Log.v("Not adding last trip location endpoint at $coordinate because $elapsedSeconds seconds elapsed (> $maxElapsedSeconds seconds)", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                        }
                    }
                }
            } catch (t: Throwable) {
                // ignore
                Log.e("Failed to fetch endpoint of previous trip", throwable = t, tag = LogTag.ESTIMATOR)
            }

            // sort candidates by timestamp
            if (originCandidates.size > 1) {
                // sortBy is stable, so equal timestamps keep their insertion order.
                originCandidates.sortBy { it.timestamp }
            }

            // start from the last origin candidate
            originCandidates.reverse()

            // no origin candidates?
            if (originCandidates.isEmpty()) {
                // Region exits without timestamps and a rejected or missing endpoint can leave the
                // list empty; the first location then becomes the origin.
                Log.v("Estimation chain for trip '${trip.remoteId}' could not be processed because no estimation origins have been found", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                originRepository.setTripLocation(tripId, firstLocation.coordinate)
                return
            }

            val chainMessage = "Starting chain processing using ${originCandidates.size} possible origins"
            Log.v(chainMessage, "$chainMessage: $originCandidates", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)

            // set the current origin candidate to be the first real location recorded during the trip
            var currentOriginCandidate = OriginCandidate(firstLocation.coordinate, OriginSource.Start, firstLocation.timestamp)

            // process all origin candidates
            var chosenOriginCandidate: OriginCandidate? = null
            // Worked example: first location at 12:00. Region A exited at 11:55, 800 m away:
            // Start→Region passes (≤1200 m, ≤15 min), so current = A. Region B exited at 11:43,
            // 400 m from A: within 600 m but 12 min > 10 min, so B is bypassed and current stays
            // A. Endpoint at 11:00, 500 m from A: Region→Endpoint passes, so current = endpoint.
            // Once current is the Endpoint, every later pair falls into the else branch, and the
            // endpoint coordinate is stored.
            for (nextOriginCandidate in originCandidates) {
                val distance = currentOriginCandidate.coordinate.distanceTo(nextOriginCandidate.coordinate)
                // Positive when the next candidate is older than the current one, which is the
                // normal case after the newest-first ordering.
                val elapsedMillis = currentOriginCandidate.timestamp - nextOriginCandidate.timestamp

                when {
                    // Reached only when no region precedes the endpoint. The loop ends here
                    // whether the endpoint is accepted or not, and only this branch sets
                    // chosenOriginCandidate.
                    currentOriginCandidate.source is OriginSource.Start && nextOriginCandidate.source is OriginSource.Endpoint -> {
                        Log.v("Estimation chain: ${currentOriginCandidate.source} -> ${nextOriginCandidate.source}...", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                        when {
                            // The elapsed time equals the value already checked before the
                            // endpoint was added, so in practice the distance limit decides this
                            // branch.
                            distance <= MAX_TRIP_START_DISTANCE && elapsedMillis <= MAX_ENDPOINT_ELAPSED_MILLIS -> {
                                // use the endpoint as origin and stop
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Using estimated origin $nextOriginCandidate because distance from trip start is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                chosenOriginCandidate = nextOriginCandidate
                            }
                            else -> {
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Not using estimated origin $nextOriginCandidate because distance from trip start is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                            }
                        }
                        // Stops the loop whether or not the endpoint was accepted.
                        break
                    }
                    // Rejecting the newest region stops the chain, so older regions are never
                    // tried even if they would be close enough.
                    currentOriginCandidate.source is OriginSource.Start && nextOriginCandidate.source is OriginSource.Region -> {
                        Log.v("Estimation chain: ${currentOriginCandidate.source} -> ${nextOriginCandidate.source}...", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                        when {
                            distance <= MAX_REGION_TO_START_DISTANCE && elapsedMillis <= MAX_REGION_ELAPSED_MILLIS -> {
                                // use the next candidate as new origin and continue
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Using estimated origin $nextOriginCandidate because distance from trip start is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                currentOriginCandidate = nextOriginCandidate
                            }
                            else -> {
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Not using estimated origin $nextOriginCandidate because distance from trip start is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                break
                            }
                        }
                    }
                    // Region-to-region links are limited to 600 m and 10 min between consecutive
                    // exits.
                    currentOriginCandidate.source is OriginSource.Region && nextOriginCandidate.source is OriginSource.Region -> {
                        Log.v("Estimation chain: ${currentOriginCandidate.source} -> ${nextOriginCandidate.source}...", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)

                        when {
                            distance <= MAX_PREVIOUS_REGION_DISTANCE -> {
                                when {
                                    elapsedMillis <= MAX_PREVIOUS_REGION_ELAPSED_MILLIS -> {
                                        // use the next candidate as new origin and continue
                                        val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                        Log.v("Using estimated origin $nextOriginCandidate because distance from previous region is${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                        currentOriginCandidate = nextOriginCandidate
                                    }
                                    else -> {
                                        // bypass
                                        val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                        // A bypass leaves currentOriginCandidate unchanged, so the
                                        // following candidate is measured against the same region
                                        // rather than the skipped one.
                                        Log.v("Bypassing estimated origin $nextOriginCandidate because distance from previous region is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                    }
                                }
                            }
                            else -> {
                                // stop
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Not using estimated origin $nextOriginCandidate because distance from previous region is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                break
                            }
                        }
                    }
                    // Accepting the endpoint makes it current, and all later pairs then hit the
                    // else branch, so it becomes the final origin.
                    currentOriginCandidate.source is OriginSource.Region && nextOriginCandidate.source is OriginSource.Endpoint -> {
                        Log.v("Estimation chain: ${currentOriginCandidate.source} -> ${nextOriginCandidate.source}...", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                        when {
                            distance <= MAX_FIRST_REGION_DISTANCE && elapsedMillis <= MAX_ENDPOINT_ELAPSED_MILLIS -> {
                                // use the next candidate as new origin and continue
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Using estimated origin $nextOriginCandidate because distance from first region is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                currentOriginCandidate = nextOriginCandidate
                            }
                            else -> {
                                // stop
                                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                                Log.v("Not using estimated origin $nextOriginCandidate because distance from first region is ${distance.toInt()} meters and elapsed time is $elapsedSeconds seconds", tag = LogTag.ESTIMATOR, target = LogTarget.LOCAL)
                                break
                            }
                        }
                    }
                    else -> {
                        // other combinations are skipped
                    }
                }
            }

            // chosenOriginCandidate is set only by Start→Endpoint; every other accepted step
            // advanced currentOriginCandidate instead.
            val finalOriginCandidate = chosenOriginCandidate ?: currentOriginCandidate
            // A Start result means no candidate was accepted; its coordinate is the first
            // location, which is stored.
            when (finalOriginCandidate.source) {
                OriginSource.Start -> {
                    Log.d("Unable to compute origin of trip ${trip.remoteId}: fallback on first coordinate", tag = LogTag.ESTIMATOR)
                    originRepository.setTripLocation(tripId, firstLocation.coordinate)
                }
                else -> {
                    Log.d("Setting origin of trip ${trip.remoteId} to $finalOriginCandidate", tag = LogTag.ESTIMATOR)
                    originRepository.setTripLocation(tripId, finalOriginCandidate.coordinate)
                }
            }
        } catch (t: Throwable) {
            // ignore
            Log.e("Failed to compute origin of trip ${trip.remoteId}", throwable = t, tag = LogTag.ESTIMATOR)
        } finally {
            // The buffer is cleared even after an exception, so each set of region exits is used
            // for one estimation.
            regionBuffer.clear()
        }
    }

    //endregion
}
