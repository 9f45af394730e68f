/*
 * Converts trip event kinds in both directions between the trip model enum TripEvent and the
 * stored enum TripEntityEvent. Every branch pairs constants of the same name. Checked branch by
 * branch, the two functions are exact inverses, so converting an event to its entity form and back
 * returns the same constant. Both are `when` expressions with no else branch, so each must cover
 * every constant of its receiver enum. A constant added to either enum therefore fails the build
 * until it is mapped in both functions. Unlike the other mappers in this package, these functions
 * have no visibility modifier and so are public.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.trip.model.TripEvent

/**
 * Mapper functions between [TripEvent] and [TripEntityEvent]
 */

fun TripEvent.toEntityEventType() =
    when (this) {
        // Matching is by explicit branch, not by name or ordinal. Reordering constants inside
        // either enum leaves these results unchanged.
        TripEvent.ACCELERATION -> TripEntityEvent.ACCELERATION
        TripEvent.AIRPLANE -> TripEntityEvent.AIRPLANE
        TripEvent.AUTOMOTIVE -> TripEntityEvent.AUTOMOTIVE
        TripEvent.BATTERY_LOW -> TripEntityEvent.BATTERY_LOW
        TripEvent.CAR_CONNECTED -> TripEntityEvent.CAR_CONNECTED
        TripEvent.CAR_DISCONNECTED -> TripEntityEvent.CAR_DISCONNECTED
        TripEvent.CONFIGURATION_MODE_CHANGED -> TripEntityEvent.CONFIGURATION_MODE_CHANGED
        TripEvent.CONNECTION_REQUEST_ACCEPTED -> TripEntityEvent.CONNECTION_REQUEST_ACCEPTED
        TripEvent.CONNECTION_REQUEST_DISCARDED -> TripEntityEvent.CONNECTION_REQUEST_DISCARDED
        TripEvent.CONSECUTIVE_DISCARDED_GPS -> TripEntityEvent.CONSECUTIVE_DISCARDED_GPS
        TripEvent.CONSECUTIVE_JUMPS -> TripEntityEvent.CONSECUTIVE_JUMPS
        TripEvent.DEVICE_CALIBRATION -> TripEntityEvent.DEVICE_CALIBRATION
        TripEvent.DEVICE_CONNECTED -> TripEntityEvent.DEVICE_CONNECTED
        TripEvent.DEVICE_DISCONNECTED -> TripEntityEvent.DEVICE_DISCONNECTED
        TripEvent.DEVICE_EVENT -> TripEntityEvent.DEVICE_EVENT
        TripEvent.DEVICE_FOTA -> TripEntityEvent.DEVICE_FOTA
        TripEvent.DEVICE_UNAVAILABLE -> TripEntityEvent.DEVICE_UNAVAILABLE
        TripEvent.DRIVE -> TripEntityEvent.DRIVE
        TripEvent.HIGH_INSTANT_SPEED -> TripEntityEvent.HIGH_INSTANT_SPEED
        TripEvent.HIGH_INTERPOLATED_SPEED -> TripEntityEvent.HIGH_INTERPOLATED_SPEED
        TripEvent.HIGH_SPEED -> TripEntityEvent.HIGH_SPEED
        TripEvent.INACTIVITY -> TripEntityEvent.INACTIVITY
        TripEvent.LOCATION_SERVICES_DISABLED -> TripEntityEvent.LOCATION_SERVICES_DISABLED
        TripEvent.MANUAL -> TripEntityEvent.MANUAL
        TripEvent.NETWORK_DEVICE_FORBIDDEN -> TripEntityEvent.NETWORK_DEVICE_FORBIDDEN
        TripEvent.NETWORK_FORBIDDEN -> TripEntityEvent.NETWORK_FORBIDDEN
        TripEvent.NO_PERMISSION -> TripEntityEvent.NO_PERMISSION
        TripEvent.PARK -> TripEntityEvent.PARK
        TripEvent.RESUME -> TripEntityEvent.RESUME
        TripEvent.RESUME_OUT_OF_TIME -> TripEntityEvent.RESUME_OUT_OF_TIME
        TripEvent.ROOT_PERMISSION -> TripEntityEvent.ROOT_PERMISSION
        TripEvent.SHUTDOWN -> TripEntityEvent.SHUTDOWN
        // START_FAILURE appears before the SLOW_ entries, out of alphabetical order. Branch order
        // has no effect, because each constant matches exactly one branch.
        TripEvent.START_FAILURE -> TripEntityEvent.START_FAILURE
        TripEvent.SLOW_INTERPOLATED_SPEED -> TripEntityEvent.SLOW_INTERPOLATED_SPEED
        TripEvent.SLOW_SPEED -> TripEntityEvent.SLOW_SPEED
        TripEvent.WALKING -> TripEntityEvent.WALKING
        // With every constant handled, the result type is a non-null TripEntityEvent, and no
        // branch can fall through.
        TripEvent.WATCHDOG -> TripEntityEvent.WATCHDOG
    }

/**
 * Same pairs as toEntityEventType, reversed. For example, WATCHDOG goes to
 * TripEntityEvent.WATCHDOG and comes back as TripEvent.WATCHDOG.
 */
fun TripEntityEvent.toTripEventType() =
    when (this) {
        // To add an event kind, add it to both enums and put a branch in both functions. Missing
        // one side is a compile error, not a runtime failure.
        TripEntityEvent.ACCELERATION -> TripEvent.ACCELERATION
        TripEntityEvent.AIRPLANE -> TripEvent.AIRPLANE
        TripEntityEvent.AUTOMOTIVE -> TripEvent.AUTOMOTIVE
        TripEntityEvent.BATTERY_LOW -> TripEvent.BATTERY_LOW
        TripEntityEvent.CAR_CONNECTED -> TripEvent.CAR_CONNECTED
        TripEntityEvent.CAR_DISCONNECTED -> TripEvent.CAR_DISCONNECTED
        TripEntityEvent.CONFIGURATION_MODE_CHANGED -> TripEvent.CONFIGURATION_MODE_CHANGED
        TripEntityEvent.CONNECTION_REQUEST_ACCEPTED -> TripEvent.CONNECTION_REQUEST_ACCEPTED
        TripEntityEvent.CONNECTION_REQUEST_DISCARDED -> TripEvent.CONNECTION_REQUEST_DISCARDED
        TripEntityEvent.CONSECUTIVE_DISCARDED_GPS -> TripEvent.CONSECUTIVE_DISCARDED_GPS
        TripEntityEvent.CONSECUTIVE_JUMPS -> TripEvent.CONSECUTIVE_JUMPS
        TripEntityEvent.DEVICE_CALIBRATION -> TripEvent.DEVICE_CALIBRATION
        TripEntityEvent.DEVICE_CONNECTED -> TripEvent.DEVICE_CONNECTED
        TripEntityEvent.DEVICE_DISCONNECTED -> TripEvent.DEVICE_DISCONNECTED
        TripEntityEvent.DEVICE_EVENT -> TripEvent.DEVICE_EVENT
        TripEntityEvent.DEVICE_FOTA -> TripEvent.DEVICE_FOTA
        TripEntityEvent.DEVICE_UNAVAILABLE -> TripEvent.DEVICE_UNAVAILABLE
        TripEntityEvent.DRIVE -> TripEvent.DRIVE
        TripEntityEvent.HIGH_INSTANT_SPEED -> TripEvent.HIGH_INSTANT_SPEED
        TripEntityEvent.HIGH_INTERPOLATED_SPEED -> TripEvent.HIGH_INTERPOLATED_SPEED
        TripEntityEvent.HIGH_SPEED -> TripEvent.HIGH_SPEED
        TripEntityEvent.INACTIVITY -> TripEvent.INACTIVITY
        TripEntityEvent.LOCATION_SERVICES_DISABLED -> TripEvent.LOCATION_SERVICES_DISABLED
        TripEntityEvent.MANUAL -> TripEvent.MANUAL
        TripEntityEvent.NETWORK_DEVICE_FORBIDDEN -> TripEvent.NETWORK_DEVICE_FORBIDDEN
        TripEntityEvent.NETWORK_FORBIDDEN -> TripEvent.NETWORK_FORBIDDEN
        TripEntityEvent.NO_PERMISSION -> TripEvent.NO_PERMISSION
        TripEntityEvent.PARK -> TripEvent.PARK
        TripEntityEvent.RESUME -> TripEvent.RESUME
        TripEntityEvent.RESUME_OUT_OF_TIME -> TripEvent.RESUME_OUT_OF_TIME
        TripEntityEvent.ROOT_PERMISSION -> TripEvent.ROOT_PERMISSION
        // SHUTDOWN maps back to SHUTDOWN, like every other constant. No entity value collapses
        // onto a different model value.
        TripEntityEvent.SHUTDOWN -> TripEvent.SHUTDOWN
        TripEntityEvent.START_FAILURE -> TripEvent.START_FAILURE
        TripEntityEvent.SLOW_INTERPOLATED_SPEED -> TripEvent.SLOW_INTERPOLATED_SPEED
        TripEntityEvent.SLOW_SPEED -> TripEvent.SLOW_SPEED
        TripEntityEvent.WALKING -> TripEvent.WALKING
        TripEntityEvent.WATCHDOG -> TripEvent.WATCHDOG
    }
