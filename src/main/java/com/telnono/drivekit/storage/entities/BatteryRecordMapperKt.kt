/*
 * Converts battery readings between the trip model and the stored battery record: toRecord
 * attaches the owning trip id on the way in, and toTripModel drops it on the way back.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.trip.model.BatteryInfo

/**
 * Mapper functions between [BatteryInfo] and [BatteryEntity]
 */
internal fun BatteryInfo.toRecord(tripId: Long) = BatteryEntity(
    tripId = tripId,
    state = state.toEntityStatus(),
    level = level,
    levelMAh = levelMAh,
    powerSave = powerSave,
    timestamp = timestamp,
)

/**
 * Reverses toRecord field by field, except tripId, which BatteryInfo has no place for and is lost;
 * the charge state goes through toBatteryStatus.
 */
internal fun BatteryEntity.toTripModel() = BatteryInfo(
    state = state.toBatteryStatus(),
    level = level,
    levelMAh = levelMAh,
    powerSave = powerSave,
    timestamp = timestamp,
)
