package com.telnono.drivekit.battery.model

import android.content.Intent
import android.os.BatteryManager

/**
 * Charging state of the battery.
 */
enum class BatteryChargeState {
    CHARGING,
    UNPLUGGED,
    FULL;

    companion object {
        /**
         * Reads the status of an ACTION_BATTERY_CHANGED intent; a discharging, not charging or
         * unknown status gives UNPLUGGED.
         */
        fun fromIntent(intent: Intent): BatteryChargeState =
            when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                // An intent without the status extra reads as BATTERY_STATUS_UNKNOWN and so maps
                // to UNPLUGGED; FULL is kept apart from CHARGING.
                BatteryManager.BATTERY_STATUS_CHARGING -> CHARGING
                BatteryManager.BATTERY_STATUS_FULL -> FULL
                else -> UNPLUGGED
            }
    }
}
