/*
 * Heartbeat copy of the battery charge state, with the same three constants.
 */
package com.telnono.drivekit.network.model

import com.telnono.drivekit.battery.model.BatteryChargeState

/**
 * Phone charging state as the heartbeat reports it.
 */
enum class HBBatteryState {
    CHARGING,
    UNPLUGGED,
    FULL
}

/**
 * Maps each constant to the one of the same name.
 */
fun BatteryChargeState.toHBBatteryState(): HBBatteryState =
    when (this) {
        BatteryChargeState.CHARGING -> HBBatteryState.CHARGING
        BatteryChargeState.UNPLUGGED -> HBBatteryState.UNPLUGGED
        BatteryChargeState.FULL -> HBBatteryState.FULL
    }
