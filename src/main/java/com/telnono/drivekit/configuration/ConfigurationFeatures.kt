package com.telnono.drivekit.configuration

import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.trip.model.TripDetectionMode

// Which parts of the SDK a configuration turns on; [configuration] defaults to the provider's current one.

fun ConfigurationProvider.isBluetoothEnabled(configuration: Configuration = this.configuration): Boolean =
    configuration.mode != ConfigurationMode.SENSOR

/**
 * MULTIDRIVER implies Bluetooth as well, since only SENSOR mode turns Bluetooth off.
 */
fun ConfigurationProvider.isMultiDriverEnabled(configuration: Configuration = this.configuration): Boolean =
    configuration.mode == ConfigurationMode.MULTIDRIVER

/**
 * Follows requiresLocation: automatic detection in SENSOR mode.
 */
fun ConfigurationProvider.isGeofencingEnabled(configuration: Configuration = this.configuration): Boolean =
    ConfigurationChanges.requiresLocation(this, configuration)

/** The activity recognizer feeds automatic detection and, in manual mode, the offline detector. */
fun ConfigurationProvider.isMotionActivityEnabled(configuration: Configuration = this.configuration): Boolean =
    ConfigurationChanges.requiresLocation(this, configuration) || isOfflineDetectionEnabled(configuration)

/**
 * Needs SENSOR mode and at least one monitored event; an empty list turns it off.
 */
fun ConfigurationProvider.isEventDetectionEnabled(configuration: Configuration = this.configuration): Boolean =
    configuration.mode == ConfigurationMode.SENSOR && configuration.monitoredEvents.isNotEmpty()

/**
 * Also on for monitored crashes alone, unlike event detection, which needs events.
 */
fun ConfigurationProvider.isMotionSensorEnabled(configuration: Configuration = this.configuration): Boolean =
    configuration.mode == ConfigurationMode.SENSOR &&
        (configuration.monitoredEvents.isNotEmpty() || configuration.monitoredCrashes.isNotEmpty())

/** Offline trips are recorded from the motion activity when trips are otherwise started by hand. */
fun ConfigurationProvider.isOfflineDetectionEnabled(configuration: Configuration = this.configuration): Boolean =
    configuration.mode == ConfigurationMode.SENSOR && configuration.tripDetectionMode == TripDetectionMode.MANUAL
