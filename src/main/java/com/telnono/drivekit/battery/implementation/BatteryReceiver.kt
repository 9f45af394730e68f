/*
 * Turns Android battery and power broadcasts into calls on three optional callbacks that the owner
 * assigns. Each action runs at most one callback, and an action whose callback is unset is dropped
 * without notice. Any other action is only logged.
 */
package com.telnono.drivekit.battery.implementation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag

class BatteryReceiver : BroadcastReceiver() {

    /**
     * Null until the owner assigns it, and each assignment replaces the previous handler.
     */
    var onBatteryChanged: (() -> Unit)? = null
    var onPowerConnected: (() -> Unit)? = null
    var onPowerSaveChanged: (() -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent?) {

        // A null intent carries no action, so it is ignored.
        intent ?: return

        when (intent.action) {
            Intent.ACTION_BATTERY_CHANGED -> onBatteryChanged?.invoke()
            // Plugging in and unplugging share the same callback
            Intent.ACTION_POWER_CONNECTED -> onPowerConnected?.invoke()
            Intent.ACTION_POWER_DISCONNECTED -> onPowerConnected?.invoke()
            PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> onPowerSaveChanged?.invoke()
            else -> Log.i("Unknown battery intent action: ${intent.action}", tag = LogTag.BATTERY)
        }

    }
}
