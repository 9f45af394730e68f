/*
 * Turns distraction detection on and off during driving and forwards what the detectors report to
 * this manager's own listeners. Driving-detector callbacks start and stop monitoring,
 * configuration updates add or remove individual detectors while running, and detector events are
 * copied and passed on to each subscribed listener. A lock guards the IDLE/RUNNING state, and all
 * subscriptions use one serial executor to deliver callbacks. Trips that resume can also have
 * their open distractions closed at a given end time.
 */
package com.telnono.drivekit.distractions.manager

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.distractions.detectors.DistractionListener
import com.telnono.drivekit.distractions.detectors.DistractionMonitor
import com.telnono.drivekit.distractions.detectors.awake.AwakeDetector
import com.telnono.drivekit.distractions.detectors.call.CallDetector
import com.telnono.drivekit.distractions.detectors.handling.HandlingDetector
import com.telnono.drivekit.distractions.detectors.unlock.UnlockDetector
import com.telnono.drivekit.distractions.model.Distraction
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.drivingdetector.DrivingDetector
import com.telnono.drivekit.drivingdetector.DrivingDetectorListener
import com.telnono.drivekit.drivingdetector.model.Driving
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.storage.repository.DistractionRepository
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.containsOneOf
import com.telnono.octokit.extensions.getIso8601
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal class DistractionManagerImpl : DistractionManager, ScopedKoinComponent, ConfigurationListener, ConfigurationProvider, DistractionListener, DrivingDetectorListener, TripDetectorListener {

    override val configurationManager: ConfigurationManager by inject()
    private val repository: DistractionRepository by inject()

    /**
     * Both detectors are held weakly, so these reads can return null later; onConfigurationUpdated
     * checks for that and gives up.
     */
    private val drivingDetector: DrivingDetector? by WeakReferenceDelegate(scope.get<DrivingDetector>())
    private val tripDetector: TripDetector? by WeakReferenceDelegate(scope.get<TripDetector>())
    /**
     * Subscribers receive the begin, end and discard notifications built by the notify methods
     * below.
     */
    override val listeners: SubscriptionsBag<DistractionManagerListener> = SubscriptionsBag()

    /**
     * Reads and writes take the lock, and since it is reentrant they can also run inside
     * startMonitoring and stopMonitoring, which already hold it.
     */
    override var state: DistractionState = DistractionState.IDLE
        get() = lock.withLock { field }
        set(value) {
            lock.withLock { field = value }
        }
    private val lock: Lock = ReentrantLock()
    /**
     * Signalled after every state change made by start or stop; nothing in this class waits on it.
     */
    private val condition: Condition = lock.newCondition()

    private val serialExecutor: SerialExecutor by inject()

    /**
     * Configuration, driving and trip callbacks all arrive through the same serial executor used
     * for the detectors.
     */
    init {
        configurationManager.subscribe(this, serialExecutor)
        drivingDetector?.subscribe(this, serialExecutor)
        tripDetector?.subscribe(this, serialExecutor)
    }

    /**
     * Every detector is created up front; startMonitoring decides which of them actually run,
     * based on the configured types.
     */
    private val detectors: List<DistractionMonitor> = listOf(AwakeDetector(), CallDetector(), HandlingDetector(), UnlockDetector())

    override val scope: Scope
        get() = DriveKitDependencies.scope()

    /**
     * Hands out a copy rather than the object held by the configuration manager.
     */
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()

    override fun onDistractionDiscarded(distraction: Distraction) {
        notifyDiscarded(distraction)
    }
    override fun onDistractionStopped(distraction: Distraction) {
        notifyEnded(distraction)
    }
    override fun onDistractionBegin(distraction: Distraction) {
        notifyBegin(distraction)
    }
    /**
     * Listeners get a copy of the distraction, not the instance the detector passed in.
     */
    private fun notifyBegin(distraction: Distraction) {
        val payLoad = distraction.copy()
        listeners.forEachListener { it.onDistractionManagerBegin(payLoad) }
    }
    private fun notifyDiscarded(distraction: Distraction) {
        val payLoad = distraction.copy()
        listeners.forEachListener { it.onDistractionManagerDiscarded(payLoad) }
    }
    private fun notifyEnded(distraction: Distraction) {
        val payLoad = distraction.copy()
        listeners.forEachListener { it.onDistractionManagerEnd(payLoad) }
    }
    /**
     * Driving detector callback: distraction monitoring follows the driving state.
     */
    override fun onDistractionStarted(driving: Driving) {
        startMonitoring()
    }
    override fun onDistractionStopped(driving: Driving) {
        stopMonitoring()
    }
    override fun startMonitoring() {
        // The check and the state change happen under one lock hold, so two concurrent calls
        // cannot both start the detectors.
        lock.withLock {
            if (state != DistractionState.IDLE) {
                Log.v("Not starting distraction manager because state is " + state, tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
                return
            }
            // With no configured types, the state stays IDLE, so a later configuration update can
            // still call startMonitoring.
            if (monitoredDistractions.isEmpty()) {
                Log.d("Not starting distraction monitoring because no distraction to monitor was configured", tag = LogTag.DISTRACTION)
                return
            }
            Log.d("Starting monitoring distractions: " + monitoredDistractions, tag = LogTag.DISTRACTION)
            // A detector is started only if at least one of its types is configured; for example,
            // with only one type configured, detectors that do not list that type stay stopped and
            // unsubscribed.
            detectors.forEach { if (it.monitoredDistractions.containsOneOf(monitoredDistractions)) {
                it.subscribe(this, serialExecutor)
                it.startMonitoring(); } }
            state = DistractionState.RUNNING
            condition.signalAll()
        }
    }
    override fun stopMonitoring() {
        // Only a RUNNING manager stops, so repeated calls while IDLE only log.
        lock.withLock {
            if (state != DistractionState.RUNNING) {
                Log.v("Not stopping distraction monitoring because state is " + state, tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
                return
            }
            Log.d("Stopping monitoring distractions", tag = LogTag.DISTRACTION)
            // Every detector is stopped, including ones that were never started, because the
            // manager does not record which ones it started.
            detectors.forEach {
                it.unsubscribe(this)
                it.stopMonitoring()
            }
            // A database failure here is only logged, so the state still returns to IDLE and
            // monitoring can restart.
            try {

                repository.deleteInvalid()
            } catch (throwable: Throwable) {
                Log.e("Failed to remove invalid distractions from database", throwable = throwable, tag = LogTag.DISTRACTION)
            }
            state = DistractionState.IDLE
            condition.signalAll()
        }
    }
    override fun stopForResumedTrip(tripId: Long, endTime: Long) {
        // Runs without the lock and does not change the state or the detectors; it only edits
        // stored distractions for the given trip.
        try {
            Log.i("Stopping distractions for resumed trip forcing end date to ${endTime.getIso8601()}", tag = LogTag.DISTRACTION)
            // Any exception from the repository, at any step, is caught and logged below instead
            // of reaching the caller.
            val distractions = repository.findDistractionsOfTypes(tripId, DistractionType.all())
            // Ended distractions and those that start after endTime are left unchanged. The open
            // ones get a duration up to endTime, so timestamp 1000 and endTime 4000 give 3000.
            distractions.filter { distraction -> distraction.duration == null && distraction.timestamp <= endTime }
                    .forEach { distraction ->
                        distraction.id?.let {
                            val duration = endTime - distraction.timestamp
                            repository.updateEndTime(it, endTime)
                        }
                    }
        } catch (e: Exception) {
            Log.e("Failed to stop distractions for resumed trip", throwable = e, tag = LogTag.DISTRACTION)
        }
    }
    /**
     * Read fresh from the configuration on every access, so it always reflects the latest update.
     */
    private val monitoredDistractions: List<DistractionType>
        get() = configuration.monitoredDistractions
    /**
     * Acts only while driving and inside a trip session; at any other time the next driving start
     * picks up the new configuration.
     */
    override fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration) {
        val driving = drivingDetector ?: run {
            Log.f("Found null reference to driving detector in distraction manager", tag = LogTag.DISTRACTION)
            return
        }
        val trip = tripDetector ?: run {
            Log.f("Found null reference to trip detector in distraction manager", tag = LogTag.DISTRACTION)
            return
        }
        if (!driving.isDriving()) {
            return
        }
        if (!trip.isInTripSession()) {
            return
        }
        val oldMonitored = oldConfiguration.monitoredDistractions
        val newMonitored = newConfiguration.monitoredDistractions
        // While running, detectors are compared old against new: one whose types overlap the old
        // list but not the new one is stopped, one overlapping only the new list is started, and
        // one overlapping both or neither is left as is.
        if (state == DistractionState.RUNNING) {
            // An empty new list stops everything and returns the state to IDLE.
            if (newMonitored.isEmpty()) {
                stopMonitoring()
            } else {
                detectors.forEach {
                    val running = it.monitoredDistractions.containsOneOf(oldMonitored)
                    val enabled = it.monitoredDistractions.containsOneOf(newMonitored)
                    when {
                        running && !enabled -> {
                            it.unsubscribe(this)
                            it.stopMonitoring() }
                        !running && enabled -> {
                            it.subscribe(this, serialExecutor)
                            it.startMonitoring() }
                    }
                }
            }
        } else {
            // If an earlier empty configuration kept the manager IDLE during the drive, this
            // starts it once types are configured.
            if (newMonitored.isNotEmpty()) {
                startMonitoring()
            }
        }
    }

  /**
   * These empty overrides are required by the listener interfaces; the manager reacts to none of
   * these events.
   */
  override fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration, newConfiguration: RemoteConfiguration) {}
  override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {}
  override fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?) {}
  override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) {}
  override fun onTripLocationUpdated(location: Location, trip: Trip?) {}
  override fun onTripNotStarted(trip: Trip) {}
  /**
   * Only logs which types will be monitored; starting the detectors is driven by the driving
   * detector, not by the trip start.
   */
  override fun onTripStarted(trip: Trip) {
      if (monitoredDistractions.isEmpty()) {
          Log.i("Not monitoring distractions because no distraction to monitor was configured", tag = LogTag.DISTRACTION)
      } else {
          Log.i("Distractions enabled: ${monitoredDistractions}", tag = LogTag.DISTRACTION)
      }
  }
  override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) {}
  override fun onTripStopped(trip: Trip) {}
}
