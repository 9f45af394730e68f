/*
 * Converts battery charge state constants one-to-one between the battery model enum and the stored
 * entity enum, in both directions. The battery mappers call these functions for their state field.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.battery.model.BatteryChargeState

/**
 * Mapper functions between [BatteryChargeState] and [BatteryEntityState]
 */

fun BatteryChargeState.toEntityStatus() =
    when (this) {
        BatteryChargeState.CHARGING -> BatteryEntityState.CHARGING
        BatteryChargeState.UNPLUGGED -> BatteryEntityState.UNPLUGGED
        BatteryChargeState.FULL -> BatteryEntityState.FULL
    }

/**
 * Both functions are `when` expressions with no else branch, so the compiler demands a branch for
 * every constant of the receiver enum. Adding a constant to either enum breaks the build until it
 * is mapped here.
 */
fun BatteryEntityState.toBatteryStatus() =
    when (this) {
        BatteryEntityState.CHARGING -> BatteryChargeState.CHARGING
        BatteryEntityState.UNPLUGGED -> BatteryChargeState.UNPLUGGED
        BatteryEntityState.FULL -> BatteryChargeState.FULL
    }
