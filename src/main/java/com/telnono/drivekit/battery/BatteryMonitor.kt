package com.telnono.drivekit.battery

import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.battery.model.BatteryLevel
import com.telnono.octokit.observers.ListenedBy

/**
 * Module for battery usage and state management.
 */
interface BatteryMonitor : ListenedBy<BatteryListener> {

    /**
     * Current state.
     */
    val state: BatteryMonitorState

    /**
     * Current battery mode.
     */
    val mode: BatteryLevel

    /**
     * Get battery capacity in mAh.
     */
    val batteryCapacity: Int

    /**
     * True if battery has low battery mode activated, false otherwise.
     */
    val isLowBattery: Boolean

    /**
     * True if device has power save mode activated, false otherwise.
     */
    val isPowerSaveMode: Boolean

    /**
     * Current charging state of the battery.
     */
    val chargingState: BatteryChargeState

    /**
     * Get battery level in percentage.
     */
    val batteryLevel: Int

    /**
     * Start the module.
     */
    fun start()
    /**
     * Stop the module.
     */
    fun stop()
}
