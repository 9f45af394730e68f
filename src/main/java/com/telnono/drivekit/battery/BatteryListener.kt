package com.telnono.drivekit.battery

import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.battery.model.BatteryLevel

/**
 * Listener notified when battery state changes.
 */
interface BatteryListener {

    /**
     * Called when battery mode changes.
     * @param mode new battery level
     */
    fun onBatteryModeChanged(mode: BatteryLevel) {
    }

    /**
     * Called when battery state change.
     * @param state new battery state
     */
    fun onBatteryStateChanged(state: BatteryChargeState) {}

    /**
     * Called when battery level changes.
     * @param level battery level
     */
    fun onBatteryLevelChanged(level:Int) {
    }

    /**
     * Called when power save mode changes.
     * @param powerSaveMode if power save mode is enabled
     */
    fun onBatteryPowerSaveModeChanged(powerSaveMode:Boolean) {
    }
}
