/*
 * Runs crash and driving-event detection over stored motion and location samples of online trips,
 * feeding them in overlapping windows to the OctoSmaasAdapter computation and publishing its
 * results. start() subscribes to the trip detector and arms a 30-second fixed-rate timer. Each
 * tick, and each trip stop, calls detectPendingEvents, which walks every online trip through
 * detectTripEvents, processTrip and processChunk. Per-trip maps hold the next window start, the
 * recovery data returned by the previous chunk and the timestamps already reported; start and stop
 * clear them. State moves IDLE → RUNNING → DETECTING → RUNNING under stateLock, and stop returns
 * it to IDLE.
 */
package com.telnono.drivekit.eventdetector.implementation

import com.telnono.drivekit.bluetooth.model.DeviceInfo as Device
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent as DriveKitScopeComponent
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.EventDetectorListener
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.eventdetector.model.EventDetectorState
import com.telnono.drivekit.extensions.ensureSetEntry
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.service.DriveKitService
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.CrashRepository
import com.telnono.drivekit.storage.repository.EventRepository
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.storage.repository.MotionRepository
import com.telnono.drivekit.storage.repository.TripRepository
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent as TripStateMachineEvent
import com.telnono.drivekit.trip.model.TripState as TripStateMachineState
import com.telnono.drivekit.trip.model.TripStatus
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import com.telnono.octosmaaskit.OctoSmaasAdapter
import java.util.Collections
import java.util.Timer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.withLock
import kotlin.math.ceil
import kotlin.math.floor
import org.koin.core.component.inject
import org.koin.core.scope.Scope

/**
 * Of the trip detector callbacks, only onTripStopped does any work; results reach
 * EventDetectorListener subscribers through listeners, and chunk progress is persisted through the
 * injected repositories.
 */
open class SmaasEventDetector :
    EventDetector, ConfigurationProvider, DriveKitScopeComponent,
    TripDetectorListener
{

    /**
     * In-use repositories
     */
    internal val crashRepository by inject<CrashRepository>()
    // Repositories, like crashRepository above, resolve lazily from the scope property on first
    // use.
    internal val eventRepository by inject<EventRepository>()
    internal val chunkRepository by inject<LocationRepository>()
    internal val tripMotionRepository by inject<MotionRepository>()

    internal val tripRepository by inject<TripRepository>()
    override val configurationManager: ConfigurationManager by inject()

    /**
     * State
     */
    override var state: EventDetectorState = EventDetectorState.IDLE
        get() = stateLock.withLock { field }
        set(value) = stateLock.withLock { field = value }
    // Assigned only in start and cancelled in start and stop; it is null while the detector is
    // idle.
    private var detectionTimer: Timer? = null

    /**
     * ListenedBy
     */
    override val listeners = SubscriptionsBag<EventDetectorListener>()

    /**
     * Threading
     */
    internal val stateLock: Lock = ReentrantLock()
    // processingLock and processingDone let processChunk wait, with a timeout, for the worker
    // thread it starts for each chunk.
    private val processingLock: Lock = ReentrantLock()
    private val processingDone: Condition = processingLock.newCondition()
    // The same executor is passed to the trip detector subscription and used by the timer, so
    // timer passes are queued on it.
    internal val serialExecutor: SerialExecutor by inject()

    /**
     * Smaas
     */
    private val smaasAdapter = OctoSmaasAdapter()

    // Recovery data returned by the last processed chunk, per trip
    internal val chunkData = mutableMapOf<Long, List<Double>>()
    // Splits the raw adapter output into recovery data, events and crashes.
    private val resultConverter = SmaasResultConverter()

    /**
     * Start timestamp of the next chunk to process, per trip.
     * Used to advance the chunk window by 30 seconds.
     */
    internal val lastChunkEnd = mutableMapOf<Long, Long>()

    /**
     * Tracks crash/event timestamps already notified per trip to avoid re-notifying duplicates
     * that reappear when overlapping chunks are processed.
     */
    internal val seenCrashTimestamps = mutableMapOf<Long, MutableSet<Long>>()
    // Keyed by local trip id; entries are created on demand by ensureSetEntry in processChunk and
    // are emptied only by start and stop.
    internal val seenEventTimestamps = mutableMapOf<Long, MutableSet<Long>>()

    // Held through WeakReferenceDelegate, so every use goes through a null-safe call.
    internal val tripDetector: TripDetector? by WeakReferenceDelegate(scope.get<TripDetector>())

    companion object {
        // Analyse 100-second window every 30 seconds, re-detect the trailing 70 seconds
        const val CHUNK_DURATION_MS = 100_000L
        // Equals CHUNK_DURATION_MS minus PERIOD_MS; the window is moved using only the other two
        // constants.
        const val CHUNK_OVERLAP_MS = 70_000L
        // Serves both as the timer's initial delay and period and as the step by which the window
        // start advances.
        const val PERIOD_MS = 30_000L
        // Passed unchanged as the last argument of every smaasAdapter.getData call.
        const val DATA_KEY = "WW91IFNoYWxsIE5vdCBQYXNzISEh"
    }

    /**
     *  ===========================
     *  Trip detector delegate
     *  ===========================
     */

    override fun onTripActivityUpdated(
        activity: MotionActivity,
        trip: Trip?
    ) {}

    // This callback and the others around it have empty bodies; detection reads stored data from
    // the repositories, and only onTripStopped starts a pass.
    override fun onTripCrashReceived(
        crash: CrashEvent,
        device: Device,
        trip: Trip?
    ) {}

    override fun onTripEventReceived(
        event: DetectedEvent,
        device: Device,
        trip: Trip?
    ) {}

    override fun onTripLocationUpdated(
        location: Location,
        trip: Trip?
    ) {}

    override fun onTripNotStarted(trip: Trip) {}

    override fun onTripStarted(trip: Trip) {}

    override fun onTripStateMachineUpdated(
        state: TripStateMachineState,
        event: TripStateMachineEvent
    ) {}

    // Runs a full detectPendingEvents pass at once; that pass returns early unless the state is
    // RUNNING, so a stop arriving while idle or mid-pass does nothing.
    override fun onTripStopped(trip: Trip) {
        try {
            // Trip stopped, force a last chunk processing to run
            Log.d(
                "Forcing event detection on trip '${trip.remoteId}' due to trip stop event",
                tag = LogTag.SMAAS
            )
            detectPendingEvents()
        } catch (throwable: Throwable) {
            // Errors are logged here and never rethrown to the caller.
            Log.e("Failed to detect smaas events", null, throwable, tag = LogTag.SMAAS)
        }
    }

    /**
     * ===========================
     * EventDetector delegate
     * ===========================
     */

    override fun start() {
        // All setup happens under stateLock. The lock is reentrant, so the state setter and
        // notifyStateChanged inside reacquire it, and listeners are called while it is held.
        stateLock.withLock {

            // Ensure we are in the IDLE state
            if (state != EventDetectorState.IDLE) {
                Log.v(
                    "Not starting smaas event detector because it's already started",
                    tag = LogTag.SMAAS,
                    target = LogTarget.CONSOLE
                )
                // Returns from start itself; withLock releases the lock on this non-local return.
                return
            }

            // We are in the IDLE state, we are going to start detection
            Log.i(
                "Starting smaas event detector (library version: ${OctoSmaasAdapter.libVersion})",
                tag = LogTag.SMAAS
            )

            // Listen for trip start/stop
            tripDetector?.subscribe(this, serialExecutor)

            // Periodically process pending trips
            detectionTimer?.cancel()
            // The timer thread only enqueues work on serialExecutor. The first tick comes 30 s
            // after start, and ticks repeat every 30 s until stop or a later start cancels the
            // timer.
            detectionTimer = fixedRateTimer(initialDelay = PERIOD_MS, period = PERIOD_MS) {
                serialExecutor.launch {
                    try {
                        // Errors of one pass are logged inside the queued task and are not
                        // rethrown.
                        detectPendingEvents()
                    } catch (throwable: Throwable) {
                        Log.e(
                            "Failed to detect smaas events",
                            null,
                            throwable,
                            tag = LogTag.SMAAS
                        )
                    }
                }
            }

            // Reset chunk tracking state
            lastChunkEnd.clear()
            // Clearing happens before RUNNING is set, so the first pass after start treats every
            // trip as unprocessed and calls notifyTripStarted for it again.
            seenCrashTimestamps.clear()
            seenEventTimestamps.clear()
            chunkData.clear()

            // State setup complete
            state = EventDetectorState.RUNNING
            notifyStateChanged(state)
        }
    }

    // Also reached from detectPendingEvents when no trip is in session; it accepts RUNNING and
    // DETECTING alike.
    override fun stop() {
        stateLock.withLock {

            // Ensure we are not in the IDLE state
            if (state == EventDetectorState.IDLE) {
                Log.v(
                    "Not stopping smaas event detector because it's not running",
                    tag = LogTag.SMAAS,
                    target = LogTarget.CONSOLE
                )
                return
            }

            // We are not in the IDLE state, we are going to stop detection
            Log.i("Stopping smaas event detector", tag = LogTag.SMAAS)

            // Stored motion samples are cleared through the repository before the per-trip window
            // maps are reset.
            tripMotionRepository.clear()

            // Detach listeners
            tripDetector?.unsubscribe(this)

            // Cancel the polling timer
            detectionTimer?.cancel()
            // Nulling the field lets a later start arm a fresh timer.
            detectionTimer = null

            // Clear cached state
            chunkData.clear()
            lastChunkEnd.clear()
            seenCrashTimestamps.clear()
            seenEventTimestamps.clear()

            // State teardown complete
            state = EventDetectorState.IDLE
            // Listeners see IDLE while stateLock is still held.
            notifyStateChanged(state)
        }
    }

    /**
     * Detect trip events for the trip identified by `tripId`.
     *
     * Uses a sliding window: processes 100-second chunks, advancing the start by 30 seconds
     * and re-detecting in the overlapping 70-second region.
     */
    @Throws(
        StorageException.MissingIdentifier::class,
        StorageException.NotFound::class,
        InterruptedException::class
    )
    // processTrip may throw NotFound or InterruptedException. The finally block still runs
    // markProcessed, whose own failures are only logged, so the original exception still reaches
    // detectPendingEvents.
    internal fun detectTripEvents(tripId: Long) {
        try {
            processTrip(tripId)
        } finally {
            markProcessed(tripId)
        }
    }

    // Acts only if the trip now has status FINISHED: it marks the trip's locations sent, deletes
    // its remaining motions and sends onTripDetectionFinished. A missing or still-running trip is
    // left untouched.
    private fun markProcessed(tripId: Long) {
        try {
            tripRepository.getTripById(tripId)
                ?.takeIf { trip ->
                    trip.status == TripStatus.FINISHED
                }
                ?.let { trip ->
                    chunkRepository.setTripSent(tripId, true)
                    tripMotionRepository.removeMotions(tripId)
                    // For a finished trip, this runs after every detectTripEvents call, once its
                    // chunk loop has returned or thrown.
                    notifyTripFinished(trip)
                }
        } catch (secondThrowable: Throwable) {
            Log.e(
                "Failed to set processed flag on '${TripStatus.FINISHED}' " +
                        "trips with local id '${tripId}'",
                null,
                secondThrowable,
                tag = LogTag.SMAAS
            )
        }
    }

    // Handles one chunk per iteration. It reloads the trip and its motions each time, so each
    // window sees the samples left after the previous iteration's removal. Every exit is a return
    // or a thrown exception.
    private fun processTrip(tripId: Long) {
        while (true) {
            // Ensure trip exists
            val trip =
                tripRepository.getTripById(tripId)
                    ?: throw StorageException.NotFound("no trip found with id $tripId")

            // Ensure trip can be detected
            when (trip.status) {
                // Only TRIP and FINISHED trips are processed; any other status returns.
                TripStatus.TRIP,
                TripStatus.FINISHED -> {
                    // Track whether trip has ended at some point
                    val tripFinished = trip.status == TripStatus.FINISHED

                    // Process chunks until data is exhausted or chunk is not ready yet
                    val loaded = tripMotionRepository.getMotions(tripId)
                    // Treats the loaded list as ascending by timestamp: the first entry is the
                    // earliest sample and last() is the newest.
                    val firstSample = loaded.firstOrNull()
                        ?: run {
                            Log.d(
                                "No motion found for trip '${trip.remoteId}'",
                                tag = LogTag.SMAAS
                            )
                            // Non-local return out of processTrip; markProcessed still runs in
                            // detectTripEvents.
                            return
                        }

                    // Whether a chunk of this trip was already processed
                    val hasProcessedChunk = lastChunkEnd[tripId] != null
                    // The first pass of a trip starts at its earliest stored motion. Later passes
                    // start from the stored next start, moving to the next sample when the window
                    // holds none.
                    val chunkStart = (lastChunkEnd[tripId] ?: firstSample.timestamp).let { start ->
                        if (loaded.none { it.timestamp >= start && it.timestamp <= start + CHUNK_DURATION_MS })
                            // Gap example: a stored start of 30_000 with samples only from 200_000
                            // on leaves the window 30_000..130_000 empty, so chunkStart jumps to
                            // 200_000. With no later sample at all it stays 30_000, and the empty
                            // chunk below ends the loop.
                            loaded.firstOrNull { it.timestamp > start }?.timestamp ?: start
                        else start
                    }

                    // Both window bounds are inclusive, so a sample exactly 100 s after chunkStart
                    // falls inside. The sequence is lazy and is filtered again by each terminal
                    // call below.
                    val chunkEntities = loaded.asSequence()
                        .filter { it.timestamp >= chunkStart && it.timestamp <= chunkStart + CHUNK_DURATION_MS }

                    // An empty window ends processing for this trip; a finished trip leaves the
                    // loop this way once its samples run out.
                    val first = chunkEntities.firstOrNull()
                        ?: return
                    val last = chunkEntities.lastOrNull()
                        ?: return
                    // Widens the range to whole seconds. A first sample at 1_234_567 gives
                    // 1_234_000, and a last sample at 1_334_001 gives 1_335_000, so locations are
                    // fetched over 1_234_000..1_335_000.
                    val lowerTimeDate = (floor(first.timestamp / 1000.0) * 1000).toLong()
                    val upperTimeDate = (ceil(last.timestamp / 1000.0) * 1000).toLong()

                    // Span between the first and last sample actually present, which can be
                    // shorter than the window when samples start late or end early.
                    val chunkDuration = last.timestamp - first.timestamp

                    // Wait for more data when a running trip has no full chunk left yet
                    if (chunkDuration < CHUNK_DURATION_MS && !tripFinished && last == loaded.last()) {
                        // Waits only when all three hold: the span is under 100 s, the trip is
                        // still TRIP, and the window reaches the newest sample. Example: a running
                        // trip with samples 0..80_000 has an 80 s span ending at the newest
                        // sample, so it returns and retries on a later tick; a finished trip
                        // processes that short chunk.
                        Log.d(
                            "Not enough data to process chunk " +
                                    "${lowerTimeDate.iso8601} -> ${upperTimeDate.iso8601} " +
                                    "in trip '${trip.remoteId}': " +
                                    "${TimeUnit.MILLISECONDS.toSeconds(chunkDuration)} < " +
                                    "${TimeUnit.MILLISECONDS.toSeconds(CHUNK_DURATION_MS)} " +
                                    "(seconds)",
                            tag = LogTag.SMAAS
                        )
                        return
                    }

                    // Fetch locations for the chunk range
                    val locations = chunkRepository.getLocationsBetween(
                        startTime = lowerTimeDate,
                        endTime = upperTimeDate,
                        tripId = tripId
                    )

                    // Split this into lists for each sensor input and the locations
                    val accList = mutableListOf<Double>()
                    val gyroList = mutableListOf<Double>()
                    val orientList = mutableListOf<Double>()
                    val extraMotionAttributeslist = mutableListOf<Double>()
                    val magneticFieldList = mutableListOf<Double>()
                    val locationList = mutableListOf<Double>()

                    // Process entities within this chunk
                    chunkEntities.forEach { entity ->
                        accList.addAll(listOf(entity.linearAccelerationX, entity.linearAccelerationY, entity.linearAccelerationZ, entity.systemUptime.toDouble(), entity.timestamp.toDouble()))
                        // Each list holds consecutive flat records: five values per sample here
                        // (three readings, systemUptime, timestamp), six in the rotation list
                        // because of rotationW, and eight per location, ending with tripId.
                        gyroList.addAll(listOf(entity.accelerationX, entity.accelerationY, entity.accelerationZ, entity.systemUptime.toDouble(), entity.timestamp.toDouble()))
                        orientList.addAll(listOf(entity.gyroX, entity.gyroY, entity.gyroZ, entity.systemUptime.toDouble(), entity.timestamp.toDouble()))

                        extraMotionAttributeslist.addAll(
                            listOf(
                                entity.rotationX,
                                entity.rotationY,
                                entity.rotationZ,
                                entity.rotationW,
                                entity.systemUptime.toDouble(),
                                entity.timestamp.toDouble()
                            )
                        )

                        magneticFieldList.addAll(
                            listOf(
                                entity.magneticX,
                                entity.magneticY,
                                entity.magneticZ,
                                entity.systemUptime.toDouble(),
                                entity.timestamp.toDouble()
                            )
                        )
                    }

                    // Process locations
                    locations.forEach { location ->
                        locationList.addAll(
                            listOf(
                                location.timestamp.toDouble(),
                                location.latitude,
                                location.longitude,
                                location.speed.toDouble(),
                                location.bearing.toDouble(),
                                location.altitude,
                                location.systemUptime.toDouble(),
                                tripId.toDouble()
                            )
                        )
                    }

                    // If no recovery information is present, use garbage data
                    val previousData = chunkData[tripId] ?: listOf(-1.0, -1.0, -1.0, -1.0)

                    // Notify listeners on the first processed chunk of the trip
                    if (!hasProcessedChunk) {
                        // Sent before the first chunk's computation, only when no next start is
                        // stored for the trip, as is the case after start or stop cleared the
                        // maps.
                        notifyTripStarted(trip)
                    }

                    // Process this chunk
                    Log.v(
                        "Processing chunk: ${first.timestamp.iso8601} -> ${last.timestamp.iso8601} " +
                            "(${TimeUnit.MILLISECONDS.toSeconds(chunkDuration)} seconds)",
                        tag = LogTag.SMAAS
                    )
                    // Blocks for up to the configured timeout. On timeout it returns without
                    // touching chunkData, and the window below still advances, so that chunk is
                    // not computed again.
                    processChunk(
                        accelerations = accList.toDoubleArray(),
                        accelerationsGravity = gyroList.toDoubleArray(),
                        angularVelocities = orientList.toDoubleArray(),
                        rotationVectors = extraMotionAttributeslist.toDoubleArray(),
                        locations = locationList.toDoubleArray(),
                        magneticFields = magneticFieldList.toDoubleArray(),
                        params = smaasParams(),
                        quaternionForRecovery = previousData.toDoubleArray(),
                        trip = trip,
                        timeRange = Pair(first.timestamp, last.timestamp)
                    )

                    // Motions up to chunkStart + 100 s are flagged sent, while only those before
                    // chunkStart + 30 s are deleted, so the trailing 70 s stay stored and are read
                    // again by the next window. Example: chunkStart 0 flags up to 100_000, deletes
                    // below 30_000 and stores 30_000 as the next start.
                    val lastChunkEndTimestamp = (chunkStart + CHUNK_DURATION_MS)
                    val nextChunkStart = chunkStart + PERIOD_MS
                    // Later iterations and ticks read this value back as the window start, and its
                    // presence suppresses further notifyTripStarted calls for the trip.
                    lastChunkEnd[tripId] = nextChunkStart

                    // Update the locations processed flag
                    locations.lastOrNull()?.let { lastLocation ->
                        chunkRepository.updateSentStatus(tripId, true, lastLocation.timestamp)
                    }

                    // Advance the motion window to the next chunk start
                    tripMotionRepository.removeMotionsBefore(tripId, nextChunkStart)
                    // Mark the chunk as processed
                    tripMotionRepository.markMotionsSent(tripId, true, lastChunkEndTimestamp)

                }
                else -> {
                    // Any other status ends processing for this trip without error.
                    Log.v(
                        "Not detecting events for trip '${trip.remoteId}' because " +
                                "status is '${trip.status}'", tag = LogTag.SMAAS
                    )
                    return
                }
            }
        }
    }

    // The flat input arrays go to the adapter on a worker thread while the caller waits on
    // processingDone. The result first replaces the trip's recovery data. Events and crashes are
    // then each deduplicated by timestamp, filtered by configuration and trip end time, stored and
    // notified.
    @Throws(StorageException.MissingIdentifier::class, InterruptedException::class)
    internal fun processChunk(
        accelerations: DoubleArray,
        accelerationsGravity: DoubleArray,
        angularVelocities: DoubleArray,
        rotationVectors: DoubleArray,
        locations: DoubleArray,
        magneticFields: DoubleArray,
        params: DoubleArray,
        quaternionForRecovery: DoubleArray,
        trip: Trip,
        timeRange: Pair<Long, Long>
    ) {
        // Output of the smaas computation
        var result: DoubleArray? = null

        // Execute the computation on a separate thread
        val thread = Thread {
            // result is written on the worker thread and read by the caller after its wait.
            result = smaasAdapter.getData(
                accelerations,
                accelerationsGravity,
                angularVelocities,
                rotationVectors,
                locations,
                magneticFields,
                params,
                quaternionForRecovery,
                DATA_KEY
            )

            // Wake up the waiting thread
            processingLock.withLock {
                // Signalled under processingLock, the same lock the caller awaits with.
                processingDone.signal()
            }
        }.apply {
            start()
        }

        // Timeout mechanism
        val timeout = remoteConfiguration.smaasDetectionTimeout
        val unit = TimeUnit.MILLISECONDS
        processingLock.withLock {
            // The null check skips waiting when the worker finished before the caller took the
            // lock; await returns on a signal or once the timeout in milliseconds elapses.
            if (result == null) processingDone.await(timeout, unit)
        }

        // If the thread is still running, interrupt
        if (thread.isAlive && !thread.isInterrupted) {
            // The worker is only interrupted, not joined, so this method continues without waiting
            // for it to end.
            thread.interrupt()
        }

        // Ensure the thread finished in time
        val data = result
            ?: run {
                // On timeout nothing is stored, and chunkData keeps the previous recovery data for
                // the next chunk.
                Log.w(
                    "Exceeded computational time of " +
                        "${unit.toSeconds(remoteConfiguration.smaasDetectionTimeout)} " +
                        "seconds while processing chunk ${timeRange.first.iso8601} -> " +
                        "${timeRange.second.iso8601}",
                    tag = LogTag.SMAAS
                )
                return
            }

        val tripId = trip.id
            ?: throw StorageException.MissingIdentifier("missing trip identifier")
        // Replaces the previous entry and is passed as quaternionForRecovery to the next chunk of
        // the same trip.
        chunkData[tripId] = resultConverter.recoveryData(data)

        // Propagate events only if there's any event to detect
        if (configuration.monitoredEvents.isNotEmpty()) {
            // Filter out events already notified for this trip from previous overlapping chunks
            seenEventTimestamps.ensureSetEntry(tripId)

            // Deduplication is by timestamp only: any event whose timestamp an earlier chunk of
            // this trip already returned is dropped, whatever its type. Timestamps are recorded
            // before the monitored filter, so unmonitored events are remembered too.
            val newEvents = resultConverter.events(data)
                .filter { eventData -> eventData.timestamp !in seenEventTimestamps[tripId]!! }
            newEvents.forEach { seenEventTimestamps[tripId]!!.add(it.timestamp) }

            // Events stamped after trip.endTime are dropped; while endTime is null, every event
            // passes.
            val monitoredEvents = newEvents
                // Filter out unmonitored events
                .filter { eventData -> eventData.type in configuration.monitoredEvents }
                // Discard events detected after the trip ended
                .filter { eventData ->
                trip.endTime?.let { tripEndTime -> eventData.timestamp <= tripEndTime } ?: true
            }
            // Skip notification whenever there's no event to notify
            if (monitoredEvents.isNotEmpty()) {
                ("Detected ${monitoredEvents.size} events for trip '${trip.remoteId}' in chunk " +
                        "${timeRange.first.iso8601} -> ${timeRange.second.iso8601}").also { title ->
                            Log.d(
                                title,
                                "$title: $monitoredEvents",
                                tag = LogTag.SMAAS
                            )
                        }
                // Events are stored before listeners are notified.
                eventRepository.addEvents(
                    events = monitoredEvents,
                    driverUid = null,
                    tripId = tripId
                )
                notifyEventsDetected(monitoredEvents, trip)
            } else {
                Log.d(
                    "No event found for trip '${trip.remoteId}' in chunk " +
                            "${timeRange.first.iso8601} -> ${timeRange.second.iso8601}",
                    tag = LogTag.SMAAS
                )
            }
        }

        // Propagate crashes only if there's any crash to detect
        if (configuration.monitoredCrashes.isNotEmpty()) {
            // Filter out crashes already notified for this trip from previous overlapping chunks
            seenCrashTimestamps.ensureSetEntry(tripId)

            // Same timestamp-only rule as for events: crash timestamps are recorded before the
            // monitored and end-time filters.
            val newCrashes = resultConverter.crashes(data)
                .filter { crashData -> crashData.timestamp !in seenCrashTimestamps[tripId]!! }
            newCrashes.forEach { seenCrashTimestamps[tripId]!!.add(it.timestamp) }

            val monitoredCrashes = newCrashes
                // Filter out unmonitored crashes
                .filter { crashData -> crashData.type in configuration.monitoredCrashes }
                // Discard crashes detected after the trip ended
                .filter { crashData ->
                    trip.endTime?.let { tripEndTime -> crashData.timestamp <= tripEndTime } ?: true
                }

            // Skip notification whenever there's no crash to notify
            if (monitoredCrashes.isNotEmpty()) {
                ("Detected ${monitoredCrashes.size} crashes for trip '${trip.remoteId}' in chunk " +
                        "${timeRange.first.iso8601} -> ${timeRange.second.iso8601}").also { title ->
                            Log.d(
                                title,
                                "$title: $monitoredCrashes",
                                tag = LogTag.SMAAS
                            )
                        }
                // Crashes are saved before listeners are notified.
                crashRepository.saveCrashes(
                    crashes = monitoredCrashes,
                    devIdentifier = null,
                    tripId = tripId
                )
                notifyCrashesDetected(monitoredCrashes, trip)
            } else {
                Log.d(
                    "No crash found for trip '${trip.remoteId}' in chunk ${timeRange.first.iso8601} " +
                            "-> ${timeRange.second.iso8601}",
                    tag = LogTag.SMAAS
                )
            }
        }
    }

    /**
     * ================
     * Notifications
     * ================
     */
    internal fun notifyTripFinished(trip: Trip) {
        // Copies are made once before iteration, so every listener receives the same trip copy.
        val tripCopy = trip.copy()
        listeners.forEachListener { it.onTripDetectionFinished(tripCopy) }
    }

    internal fun notifyTripStarted(trip: Trip) {
        val tripCopy = trip.copy()
        listeners.forEachListener { it.onTripDetectionStarted(tripCopy) }
    }

    internal fun notifyCrashesDetected(crashes: List<CrashEvent>, trip: Trip) {
        // Copies every crash and wraps the list read-only; all listeners share that list.
        val newCrashes = Collections.unmodifiableList(crashes.map { it.copy() })
        val tripCopy = trip.copy()
        listeners.forEachListener {
            it.onCrashesDetected(newCrashes, tripCopy)
        }
    }

    internal fun notifyEventsDetected(events: List<DetectedEvent>, trip: Trip) {
        // Same copying as for crashes: the event copies and the trip copy are shared by all
        // listeners.
        val newEvents = Collections.unmodifiableList(events.map { it.copy() })
        val tripCopy = trip.copy()
        listeners.forEachListener {
            it.onEventsDetected(newEvents, tripCopy)
        }
    }

    // Every call site in this class holds stateLock when calling this.
    internal fun notifyStateChanged(state: EventDetectorState) = listeners.forEachListener { it.onStateChanged(state) }

    /**
     * ========================
     * SDK service data source
     * ========================
     */

    fun detectPendingEvents() {

        // Ensure we are running
        stateLock.withLock {
            // Proceeds only from RUNNING; IDLE and DETECTING both skip, so a tick or trip stop
            // arriving during a pass does nothing.
            if (this.state != EventDetectorState.RUNNING) {
                Log.d(
                    "Not running smaas event detection because state is '${this.state}'",
                    tag = LogTag.SMAAS
                )
                return
            }

            // Transition to DETECTING state
            state = EventDetectorState.DETECTING
            // DETECTING is set under the lock before any trip work, so concurrent callers see it
            // and return.
            notifyStateChanged(state)
        }

        try {
            // Choose what trips to detect over
            val trips = tripRepository.getOnlineTrips()
            // If there's no trip to be detected then skip everything else
            if (trips.isEmpty()) {
                // This return still runs the finally block, so finished trips are marked and the
                // state is restored or the detector stopped.
                return
            }
            // Notify the SDK service that event detection is running
            DriveKitService.sendAction("ACTION.EVENT_DETECTOR")
            // Notify the number of trips that are going to be detected
            Log.d("Detecting smaas events on ${trips.size} pending trips...", tag = LogTag.SMAAS)
            // Iterate over each pending trip
            trips.forEach { trip ->
                trip.id?.let { tripId ->
                    try {
                        // One trip's failure is logged and the loop moves on; trips with a null id
                        // are skipped.
                        detectTripEvents(tripId)
                    } catch (firstThrowable: Throwable) {
                        Log.e(
                            "Failed to detect pending smaas events for trip ${trip.remoteId}",
                            null,
                            firstThrowable,
                            tag = LogTag.SMAAS
                        )
                    }
                }
            }
        } finally {
            // Set the processed flag on all finished trips, even those skipped
            try {
                // Runs after every pass, including one with no online trips.
                chunkRepository.markFinishedTripsSent(true)
            } catch (secondThrowable: Throwable) {
                Log.e(
                    "Failed to set processed flag on ${TripStatus.FINISHED} " +
                        "trips without motion entities",
                    null,
                    secondThrowable,
                    tag = LogTag.SMAAS
                )
            }

            // Back to RUNNING state while a trip is in session, otherwise stop the detector
            if (isTripInSession()) {
                // Only a DETECTING state goes back to RUNNING; if stop set IDLE in the meantime,
                // it stays IDLE.
                stateLock.withLock {
                    if (state == EventDetectorState.DETECTING) {
                        state = EventDetectorState.RUNNING
                        notifyStateChanged(state)
                    }
                }
            } else {
                // With no trip in session the detector stops itself, and start must be called
                // again for further passes.
                stop()
            }
        }
    }

    /**
     * =================
     * Additional utils
     * =================
     */

    private val smaasDetectionTimeout: Long
        get() = remoteConfiguration.smaasDetectionTimeout

    // Read anew on each smaasParams call, like the event reliability below.
    internal val smaasDetectionCrashReliability: Double
        get() = remoteConfiguration.smaasDetectionCrashReliability

    internal val smaasDetectionEventReliability: Double
        get() = remoteConfiguration.smaasDetectionEventReliability

    /**
     * Detection parameters: crash and event reliability, remaining slots unused
     */
    internal fun smaasParams() =
        doubleArrayOf(
            smaasDetectionCrashReliability,
            smaasDetectionEventReliability,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0
        )

    // Each access fetches and copies the remote configuration, so processChunk's two reads of the
    // timeout are separate fetches.
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    /**
     * Scope management
     */
    override val scope: Scope
        get() = DriveKitDependencies.scope()

    open fun isTripInSession(): Boolean {
        // False when the trip detector reference has been cleared.
        return tripDetector?.isInTripSession() ?: false
    }
}
