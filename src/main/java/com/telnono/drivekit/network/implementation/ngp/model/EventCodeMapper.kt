/*
 * Converts each stored trip event into the NgpEventCode with the same constant name, one for one,
 * so trip events can be reported in the network model's codes.
 */
package com.telnono.drivekit.network.implementation.ngp.model

import com.telnono.drivekit.storage.entities.TripEntityEvent

/**
 * The when has no else branch, so adding a TripEntityEvent constant stops compilation until a
 * mapping is added here. For example, WATCHDOG maps to WATCHDOG, and so does every other branch to
 * its namesake.
 */
internal fun TripEntityEvent.toEventCode(): NgpEventCode =
    when (this) {
        // The 37 branches run in alphabetical order of the source constant, which makes a missing
        // or doubled entry easy to spot when the enums change.
        TripEntityEvent.ACCELERATION -> NgpEventCode.ACCELERATION
        TripEntityEvent.AIRPLANE -> NgpEventCode.AIRPLANE
        TripEntityEvent.AUTOMOTIVE -> NgpEventCode.AUTOMOTIVE
        TripEntityEvent.BATTERY_LOW -> NgpEventCode.BATTERY_LOW
        TripEntityEvent.CAR_CONNECTED -> NgpEventCode.CAR_CONNECTED
        TripEntityEvent.CAR_DISCONNECTED -> NgpEventCode.CAR_DISCONNECTED
        TripEntityEvent.CONFIGURATION_MODE_CHANGED -> NgpEventCode.CONFIGURATION_MODE_CHANGED
        TripEntityEvent.CONNECTION_REQUEST_ACCEPTED -> NgpEventCode.CONNECTION_REQUEST_ACCEPTED
        TripEntityEvent.CONNECTION_REQUEST_DISCARDED -> NgpEventCode.CONNECTION_REQUEST_DISCARDED
        TripEntityEvent.CONSECUTIVE_DISCARDED_GPS -> NgpEventCode.CONSECUTIVE_DISCARDED_GPS
        TripEntityEvent.CONSECUTIVE_JUMPS -> NgpEventCode.CONSECUTIVE_JUMPS
        TripEntityEvent.DEVICE_CALIBRATION -> NgpEventCode.DEVICE_CALIBRATION
        TripEntityEvent.DEVICE_CONNECTED -> NgpEventCode.DEVICE_CONNECTED
        TripEntityEvent.DEVICE_DISCONNECTED -> NgpEventCode.DEVICE_DISCONNECTED
        TripEntityEvent.DEVICE_EVENT -> NgpEventCode.DEVICE_EVENT
        TripEntityEvent.DEVICE_FOTA -> NgpEventCode.DEVICE_FOTA
        TripEntityEvent.DEVICE_UNAVAILABLE -> NgpEventCode.DEVICE_UNAVAILABLE
        TripEntityEvent.DRIVE -> NgpEventCode.DRIVE
        TripEntityEvent.HIGH_INSTANT_SPEED -> NgpEventCode.HIGH_INSTANT_SPEED
        TripEntityEvent.HIGH_INTERPOLATED_SPEED -> NgpEventCode.HIGH_INTERPOLATED_SPEED
        TripEntityEvent.HIGH_SPEED -> NgpEventCode.HIGH_SPEED
        TripEntityEvent.INACTIVITY -> NgpEventCode.INACTIVITY
        TripEntityEvent.LOCATION_SERVICES_DISABLED -> NgpEventCode.LOCATION_SERVICES_DISABLED
        TripEntityEvent.MANUAL -> NgpEventCode.MANUAL
        TripEntityEvent.NETWORK_DEVICE_FORBIDDEN -> NgpEventCode.NETWORK_DEVICE_FORBIDDEN
        TripEntityEvent.NETWORK_FORBIDDEN -> NgpEventCode.NETWORK_FORBIDDEN
        TripEntityEvent.NO_PERMISSION -> NgpEventCode.NO_PERMISSION
        TripEntityEvent.PARK -> NgpEventCode.PARK
        TripEntityEvent.RESUME -> NgpEventCode.RESUME
        TripEntityEvent.RESUME_OUT_OF_TIME -> NgpEventCode.RESUME_OUT_OF_TIME
        TripEntityEvent.ROOT_PERMISSION -> NgpEventCode.ROOT_PERMISSION
        TripEntityEvent.SHUTDOWN -> NgpEventCode.SHUTDOWN
        TripEntityEvent.SLOW_INTERPOLATED_SPEED -> NgpEventCode.SLOW_INTERPOLATED_SPEED
        TripEntityEvent.SLOW_SPEED -> NgpEventCode.SLOW_SPEED
        TripEntityEvent.START_FAILURE -> NgpEventCode.START_FAILURE
        TripEntityEvent.WALKING -> NgpEventCode.WALKING
        TripEntityEvent.WATCHDOG -> NgpEventCode.WATCHDOG
    }
