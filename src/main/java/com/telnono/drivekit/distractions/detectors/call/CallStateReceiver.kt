/*
 * Turns phone-state broadcasts into callbacks. Off-hook and idle invoke their callbacks when set,
 * and ringing, other states or other actions do nothing.
 */
package com.telnono.drivekit.distractions.detectors.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Receives changes in the telephone call state and notifies through the respective callbacks.
 */
internal class CallStateReceiver : BroadcastReceiver() {

    /**
     * Null while the detector is unregistered, so late broadcasts are dropped.
     */
    var offHookCallback: (() -> Unit)? = null
    var idleCallback: (() -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent is ignored.
        intent ?: return
        when (intent.action) {
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_RINGING -> {
                    // Nothing to do here
                }
                TelephonyManager.EXTRA_STATE_OFFHOOK -> offHookCallback?.invoke()
                TelephonyManager.EXTRA_STATE_IDLE -> idleCallback?.invoke()
            }
        }
    }
}
