package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.eventdetector.EventDetector
import com.telnono.drivekit.eventdetector.model.EventState
import com.telnono.drivekit.location.LocationManager2
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.sensor.MotionSensor
import com.telnono.drivekit.motion.sensor.MotionState
import com.telnono.drivekit.storage.entities.StorageException
import com.telnono.drivekit.storage.repository.LocationRepository
import com.telnono.drivekit.trip.common.TripConfig
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.network.NetworkState
import com.telnono.drivekit.bluetooth.multidriver.model.ConnectionRequest
import com.telnono.drivekit.network.NetworkServiceListener
import com.telnono.drivekit.watchdog.WatchdogListener
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.bluetooth.manager.BleManagerListener
import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.geofencing.GeofencingListener
import com.telnono.drivekit.location.LocationManagerListener
import com.telnono.drivekit.motion.sensor.MotionListener
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.bluetooth.multidriver.MultidriverListener
import com.telnono.octokit.common.oneOf
import com.telnono.octokit.extensions.fromKmhToMs
import com.telnono.octokit.extensions.fromMsToKmh
import com.telnono.octokit.extensions.getIso8601
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.observers.ListenedBy
import java.util.concurrent.TimeUnit
import org.koin.core.component.inject

class TripDetector : ListenedBy, ScopedKoinComponent, BatteryListener, BleManagerListener,
    AndroidAutoCallback, ConfigurationProvider, ConfigurationListener, GeofencingListener,
    LocationManagerListener, MotionListener, ActivityListener, MultidriverListener, NetworkServiceListener,
    WatchdogListener {

    private var stateMachine = TripStateMachine(TripState.IDLE, TripState.DISABLED)
    private val tripHelper by inject<TripHelper>()
    private val locationRepository by inject<LocationRepository>()
    private val tripConfig by inject<TripConfig>()

    private val locationManager by inject<LocationManager2>()
    private val eventDetector by inject<EventDetector>()
    private var attemptCount = 0
    private val activityRecognizer by inject<ActivityRecognizer>()
    private val motionSensor by inject<MotionSensor>()
    private val batteryManager by inject<TripBatteryManager>()

    override fun onLocationManagerLocationUpdated(location: Location) {
        logStateTransition(getCurrentTrip(), stateMachine.state, location)

        try {
            if (stateMachine.state == TripState.IDLE) {
                val minSpeedKmh =
                    if (currentConfiguration().mode == ConfigurationMode.SENSOR) tripConfig.accelerationThreshold
                    else tripConfig.lowSpeedThreshold

                val startTriggeredByInstantSpeed = location.speed.fromMsToKmh() >= minSpeedKmh
                // The interpolated check runs only when the instant speed is too low, and needs at
                // least two recently discarded locations spaced at least pollIntervalMillis apart.
                val startTriggeredByInterpolatedSpeed = if (!startTriggeredByInstantSpeed) {
                    val filteredLocations = locationManager.lastDiscardedLocations
                    if (filteredLocations.size > 1) {
                        val first = filteredLocations[0]
                        val second = filteredLocations[1]
                        // Both discarded locations must not be older than gpsAccuracyThreshold.
                        if (!first.timestamp.isOlderThan(tripConfig.gpsAccuracyThreshold) &&
                            !second.timestamp.isOlderThan(tripConfig.gpsAccuracyThreshold) &&
                            (second.timestamp - first.timestamp) >= tripConfig.pollIntervalMillis
                        ) {
                            // Both SPEED and SPEED WITH MAX INTERPOLATION are converted to km/h
                            val speedKmh = first.speedTo(second).fromMsToKmh()
                            val maxSpeedKmh = first.speedWithMaxDistanceTo(second).fromMsToKmh()

                            // Both SPEED and SPEED WITH MAX INTERPOLATION must be between
                            // the start threshold and the configured upper bound
                            val isBetweenThreshold = (minSpeedKmh..tripConfig.maxJumpDistance)
                                .let { speedKmh in it && maxSpeedKmh in it }

                            // Smoothing ratio
                            val smoothingRatio = speedKmh / maxSpeedKmh

                            // Is big interpolation happening
                            val isBigInterpolation =
                                isBetweenThreshold && smoothingRatio > tripConfig.smoothingFactor

                            if (isBigInterpolation) {
                                Log.v(
                                    "Interpolated speed between (${first.latitude}, ${first.longitude}) and (${second.latitude}, ${second.longitude}) is $speedKmh km/h with maximum interpolated speed of $maxSpeedKmh km/h and interpolation ratio of $smoothingRatio",
                                    tag = LogTag.TRIP
                                )
                            }

                            isBigInterpolation
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }


                // Instant speed wins over interpolated speed when both would qualify.
                val tripStartedEvent: TripEvent? = if (startTriggeredByInstantSpeed) {
                    TripEvent.HIGH_INSTANT_SPEED
                } else if (startTriggeredByInterpolatedSpeed) {
                    TripEvent.HIGH_INTERPOLATED_SPEED
                } else {
                    null
                }

                if (tripStartedEvent != null) {
                    checkPossibleStart(tripStartedEvent)
                }
            } else {
                // Outside IDLE a current trip with an identifier is required; a missing trip or id
                // throws, is logged by the catch below, and skips every check for this location.
                val trip = getCurrentTrip() ?: throw StorageException.SyncFailure(
                    "no trip is ongoing"
                )
                val tripId = trip.idValue ?: throw StorageException.ReadFailure(
                    "missing trip identifier"
                )

                val lastLocation = locationRepository.getLastLocation(tripId)

                if (lastLocation != null) {
                    val stopTimeout = location.timestamp - lastLocation.timestamp
                    // Gaps are checked from longest to shortest: a gap above restartIntervalMillis
                    // always ends with INACTIVITY, before any slow-speed or jump test runs.
                    if (stopTimeout > tripConfig.restartIntervalMillis) {
                        val restartIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(
                            tripConfig.restartIntervalMillis
                        )
                        if (stateMachine.state == TripState.POSSIBLE_START) {
                            Log.d(
                                "Not starting trip ${trip.remoteIdValue} because last location is older than " +
                                        "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                tag = LogTag.TRIP
                            )
                        } else {
                            Log.d(
                                "Stopping trip ${trip.remoteIdValue} because last location is older than " +
                                        "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                tag = LogTag.TRIP
                            )
                        }
                        checkStop(TripEvent.INACTIVITY)
                        return
                    }

                    // A gap longer than slowSpeedIntervalMillis but within restartIntervalMillis
                    // stops the trip only when the average speed across the gap is below
                    // slowSpeedThresholdKmh.
                    if (stopTimeout > tripConfig.slowSpeedIntervalMillis) {
                        val distance = location.distanceTo(lastLocation)
                        val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(stopTimeout)
                        // Average speed over the gap in m/s. toSeconds truncates, so a 61500 ms
                        // gap counts as 61 s; 300 m over it gives about 4.9 m/s, about 17.7 km/h.
                        val interpolatedSpeed = distance / elapsedSeconds
                        if (interpolatedSpeed < tripConfig.slowSpeedThresholdKmh.fromKmhToMs()) {
                            val slowSpeedIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(
                                tripConfig.slowSpeedIntervalMillis
                            )
                            if (stateMachine.state == TripState.POSSIBLE_START) {
                                Log.d(
                                    "Not starting trip ${trip.remoteIdValue} because last location is older than " +
                                            "$slowSpeedIntervalSeconds seconds and only $distance meters have been traveled in " +
                                            "$elapsedSeconds seconds at ${interpolatedSpeed.fromMsToKmh()} km/h",
                                    tag = LogTag.TRIP
                                )
                            } else {
                                Log.d(
                                    "Stopping trip ${trip.remoteIdValue} because last location is older than " +
                                            "$slowSpeedIntervalSeconds seconds and only $distance meters have been traveled in " +
                                            "$elapsedSeconds seconds at ${interpolatedSpeed.fromMsToKmh()} km/h",
                                    tag = LogTag.TRIP
                                )
                            }
                            checkStop(TripEvent.SLOW_INTERPOLATED_SPEED)
                            return
                        }
                    }

                    val locationsAreJumping = isSpeedAboveThreshold(lastLocation, location)
                    if (!locationsAreJumping) {
                        attemptCount = 0
                    } else {
                        Log.v(
                            "Detected jump from (${lastLocation.latitude}, ${lastLocation.longitude}) to (${location.latitude}, ${location.longitude})",
                            tag = LogTag.TRIP
                        )
                        // attemptCount counts consecutive jumps and goes back to zero on the first
                        // location that is not a jump.
                        ++attemptCount
                        // Once positionBufferSize consecutive jumps are reached, the trip is
                        // stopped, or not started when still in POSSIBLE_START.
                        if (attemptCount >= tripConfig.positionBufferSize) {
                            if (stateMachine.state == TripState.POSSIBLE_START) {
                                Log.d(
                                    "Not starting trip ${trip.remoteIdValue} because more than $attemptCount consecutive jumps have been detected",
                                    tag = LogTag.TRIP
                                )
                            } else {
                                Log.d(
                                    "Stopping trip ${trip.remoteIdValue} because more than $attemptCount consecutive jumps have been detected",
                                    tag = LogTag.TRIP
                                )
                            }
                            checkStop(TripEvent.CONSECUTIVE_JUMPS)
                            return

                        } else if (stateMachine.state == TripState.POSSIBLE_START) {
                            // In POSSIBLE_START only every retryCount-th consecutive jump gets
                            // past this point; with retryCount 3, jumps 3 and 6 shift the origin
                            // and the others drop the location.
                            if ((attemptCount % tripConfig.retryCount) != 0) {
                                return
                            }

                            // While the start is not confirmed, the trip origin is moved
                            // to the current location every retryCount consecutive jumps.
                            Log.d(
                                "Shifting trip ${trip.remoteIdValue} origin to (${location.latitude}, ${location.longitude})",
                                tag = LogTag.TRIP
                            )
                            try {
                                // A failure to clear old locations is only logged; the current
                                // location is still stored as the new origin.
                                locationRepository.removeLocations(tripId)
                            } catch (t: Throwable) {
                                Log.e(
                                    "Failed to remove previous locations from trip ${trip.remoteIdValue}",
                                    throwable = t,
                                    tag = LogTag.TRIP
                                )
                            }
                        }

                        // Outside POSSIBLE_START a jumping location is neither stored nor used for
                        // state checks.
                        if (stateMachine.state != TripState.POSSIBLE_START) {
                            return
                        }
                    }
                }

                // Locations stored while in the TRIP state are flagged as low quality.
                val lowQuality = stateMachine.state == TripState.TRIP
                // A location counts as discontinuous when either the event detector or the motion
                // sensor is idle.
                val locationAreDiscontinuous =
                    eventDetector.state == EventState.IDLE || motionSensor.state == MotionState.IDLE

                locationRepository.addLocation(
                    location,
                    tripId,
                    lowQuality,
                    locationAreDiscontinuous
                )

                if (stateMachine.state == TripState.POSSIBLE_START) {
                    checkPossibleStart2(TripEvent.HIGH_SPEED)
                } else if (stateMachine.state == TripState.TRIP) {
                    checkStop(TripEvent.SLOW_SPEED)
                } else if (stateMachine.state == TripState.POSSIBLE_STOP) {
                    // In POSSIBLE_STOP a stop is checked first; only if the state is still
                    // POSSIBLE_STOP afterwards may the trip be confirmed again.
                    checkStop(TripEvent.SLOW_SPEED)
                    if (stateMachine.state == TripState.POSSIBLE_STOP) {
                        checkPossibleStart2(TripEvent.HIGH_SPEED)
                    }

                }
            }
        } catch (throwable: Throwable) {
            Log.e("Did update location failed", throwable = throwable, tag = LogTag.TRIP)
        } finally {
            // Runs on every path, including the early returns and caught errors, so each location
            // is always published with the trip as it stands after the checks.
            publishLocation(location, getCurrentTrip())
        }
    }

    override fun onLocationManagerLocationDiscarded(
        location: Location,
        reason: LocationDiscardReason,
        consecutive: Int
    ) {
        // With no current trip, discarded locations are ignored.
        val trip = getCurrentTrip() ?: return

        try {
            val tripId = trip.idValue
            if (tripId != null) {
                // TOO_OLD discards never trigger the inactivity check, because their timestamp
                // would inflate the gap.
                if (reason != LocationDiscardReason.TOO_OLD && stateMachine.state
                        .oneOf(
                            TripState.POSSIBLE_START,
                            TripState.TRIP,
                            TripState.POSSIBLE_STOP
                        )
                ) {
                    val lastLocation = locationRepository.getLastLocation(tripId)
                    if (lastLocation != null) {
                        val stopTimeout = location.timestamp - lastLocation.timestamp
                        if (stopTimeout > tripConfig.restartIntervalMillis) {
                            val restartIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(
                                tripConfig.restartIntervalMillis
                            )
                            if (stateMachine.state == TripState.POSSIBLE_START) {
                                Log.d(
                                    "Not starting trip ${trip.remoteIdValue} because last location is older than " +
                                            "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                    tag = LogTag.TRIP
                                )
                            } else {
                                Log.d(
                                    "Stopping trip ${trip.remoteIdValue} because last location is older than " +
                                            "$restartIntervalSeconds seconds: ${lastLocation.timestamp.getIso8601()}",
                                    tag = LogTag.TRIP
                                )
                            }
                            checkStop(TripEvent.INACTIVITY)

                            // Each stop branch returns so that at most one stop event is raised
                            // per discarded location.
                            return // No need to do any more checks.
                        }
                    }
                }

                // AIRPLANE is raised when at least minStopSamples consecutive locations are
                // discarded as TOO_HIGH while a trip is active or starting.
                if (reason == LocationDiscardReason.TOO_HIGH && consecutive >= tripConfig.minStopSamples
                    && stateMachine.state.oneOf(
                        TripState.POSSIBLE_START,
                        TripState.TRIP,
                        TripState.POSSIBLE_STOP
                    )
                ) {
                    if (stateMachine.state == TripState.POSSIBLE_START) {
                        Log.d(
                            "Not starting trip ${trip.remoteIdValue} because too many high locations (" +
                                    "$consecutive) have been detected",
                            tag = LogTag.TRIP
                        )
                    } else {
                        Log.d(
                            "Stopping trip ${trip.remoteIdValue} because too many high locations (" +
                                    "$consecutive) have been detected",
                            tag = LogTag.TRIP
                        )
                    }

                    checkStop(TripEvent.AIRPLANE)

                    return // No need to do any more checks.
                }

                if (stateMachine.state == TripState.POSSIBLE_START) {
                    val maxDiscardedCount =
                        if (isTripInProgress()) tripConfig.stopSampleCount else tripConfig.turnAngleThreshold

                    // This count comes from the location manager, not from the consecutive
                    // parameter passed in.
                    val discardedCount = locationManager.numberOfConsecutiveDiscardedLocations()
                    if (discardedCount >= maxDiscardedCount) {
                        Log.d(
                            "Not starting trip ${trip.remoteIdValue} because $discardedCount consecutive locations have been discarded",
                            tag = LogTag.TRIP
                        )
                        checkStop(TripEvent.CONSECUTIVE_DISCARDED_GPS)

                        return // No need to do any more checks.
                    }
                }

                if (reason == LocationDiscardReason.NO_SPEED_NO_BEARING) {
                    if (stateMachine.state.oneOf(TripState.TRIP, TripState.POSSIBLE_STOP)) {
                        val maxDiscardedCount =
                            if (stateMachine.state == TripState.POSSIBLE_STOP) tripConfig.maxNoSpeedNoBearingInPossibleStop else tripConfig.maxNoSpeedNoBearingInTrip

                        if (consecutive >= maxDiscardedCount) {
                            Log.d(
                                "Stopping trip ${trip.remoteIdValue} because too many locations ($consecutive) without speed and bearing have been detected",
                                tag = LogTag.TRIP
                            )
                            checkStop(TripEvent.CONSECUTIVE_DISCARDED_GPS)
                            return
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Errors are only logged; a failed check never reaches the caller.
            Log.e("Did discard location failed", throwable = throwable, tag = LogTag.TRIP)
        }
    }

    override fun onMultidriverConnectionRequest(request: ConnectionRequest) {
    }

    override fun onNetworkServiceForbidden(tripId: Long, cause: Throwable) {
        val trip = getCurrentTrip()
        // Only a forbidden response for the current trip stops it; responses for any other trip id
        // are ignored.
        if (trip == null || trip.id == null || tripId != trip.id) {
            return
        }

        checkStop(TripEvent.NETWORK_FORBIDDEN)
    }

    override fun onNetworkServiceReceivedDeviceForbidden(
        tripId: Long,
        deviceId: String?,
        cause: Throwable
    ) {
        val trip = getCurrentTrip()
        if (trip == null || trip.id == null || tripId != trip.id) {
            return
        }

        // The current trip is read a second time; the stop happens only when the forbidden device
        // id equals the trip's deviceId, where two nulls also count as equal.
        val currentTrip = getCurrentTrip()
        if (deviceId != currentTrip?.deviceId) {
            return
        }

        checkStop(TripEvent.NETWORK_DEVICE_FORBIDDEN)
    }

    override fun onNetworkRemoteTripIdUpdated(trip: Trip) = Unit

    override fun onNetworkServiceUserDevicesSynchronized(devices: List<DeviceInfo>) = Unit

    override fun onNetworkServiceUserDevicesActivated(devices: List<DeviceInfo>, tripId: Long) =
        Unit

    override fun onNetworkServiceUserDevicesDeactivated(devices: List<DeviceInfo>) = Unit

    override fun onNetworkServiceRegistrationCorrupted(cause: Throwable) = Unit

    override fun onNetworkServiceUnauthorized(cause: Throwable) = Unit

    override fun onNetworkServiceAccountExpired(cause: Throwable) = Unit

    override fun onNetworkServiceStateChanged(state: NetworkState) = Unit
}
