/*
 * Mutable battery reading tied to a timestamp through TimeIdentifiable. toString prints the
 * timestamp as an ISO 8601 date instead of the raw Long.
 */
package com.telnono.drivekit.trip.model

import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.octokit.common.TimeIdentifiable
import com.telnono.octokit.extensions.iso8601

data class BatteryInfo(var state: BatteryChargeState, var level: Int, var levelMAh: Int, var powerSave: Boolean,
                       override var timestamp: Long) : TimeIdentifiable {
    override fun toString(): String =
        "Battery(state=$state, level=$level, levelMAh=$levelMAh, powerSave=$powerSave, date=${timestamp.iso8601})"
}
