/*
 * Callbacks through which the trip detector reports its state machine, the start, non-start and
 * stop of a trip, and the locations, activities, events and crashes it passes on. Each call that
 * takes a `Trip?` carries the current trip or null.
 */
package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState

/**
 * Receives what the trip detector publishes. The trip is null where an update arrives outside a
 * trip.
 */
interface TripDetectorListener {

    /**
     * Gives the new state together with the event that came with the transition.
     */
    fun onTripStateMachineUpdated(state: TripState, event: TripEvent)

    fun onTripStarted(trip: Trip)

    fun onTripNotStarted(trip: Trip)

    fun onTripStopped(trip: Trip)

    fun onTripLocationUpdated(location: Location, trip: Trip?)

    fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?)

    fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?)

    fun onTripCrashReceived(crash: CrashEvent, device: DeviceInfo, trip: Trip?)
}
