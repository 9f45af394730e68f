/*
 * Converts drive modes from the configuration model and the trip model into one stored entity
 * enum, matching each constant to the one with the same name. The reverse function only produces a
 * trip DriveMode, so a mode saved from a configuration reads back as a trip DriveMode.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.trip.model.DriveMode

internal fun ConfigurationMode.toEntity(): DriveModeEntity =
    when (this) {
        ConfigurationMode.SENSOR -> DriveModeEntity.SENSOR
        ConfigurationMode.ASSISTED -> DriveModeEntity.ASSISTED
        ConfigurationMode.MULTIDRIVER -> DriveModeEntity.MULTIDRIVER
    }

internal fun DriveMode.toEntity(): DriveModeEntity =
    when (this) {
        DriveMode.SENSOR -> DriveModeEntity.SENSOR
        DriveMode.ASSISTED -> DriveModeEntity.ASSISTED
        DriveMode.MULTIDRIVER -> DriveModeEntity.MULTIDRIVER
    }

/**
 * Each `when` has no else branch, so adding a constant to DriveModeEntity stops compilation until
 * it is mapped here.
 */
internal fun DriveModeEntity.toTripMode(): DriveMode =
    when (this) {
        DriveModeEntity.SENSOR -> DriveMode.SENSOR
        DriveModeEntity.ASSISTED -> DriveMode.ASSISTED
        DriveModeEntity.MULTIDRIVER -> DriveMode.MULTIDRIVER
    }
