/*
 * Maps each configuration mode onto the drive mode of the same name. The exhaustive when stops
 * compiling if a mode is added.
 */
package com.telnono.drivekit.trip.model

import com.telnono.drivekit.configuration.model.ConfigurationMode

internal fun ConfigurationMode.toTripMode(): DriveMode = when (this) {
    ConfigurationMode.SENSOR -> DriveMode.SENSOR
    ConfigurationMode.ASSISTED -> DriveMode.ASSISTED
    ConfigurationMode.MULTIDRIVER -> DriveMode.MULTIDRIVER
}
