package com.telnono.drivekit.network.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs [action] when the system clock is set.
 */
class TimeChangeReceiver : BroadcastReceiver() {

    /**
     * Volatile, so an action set on another thread is seen by onReceive.
     */
    @Volatile
    var action: (() -> Unit)? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        action?.invoke()
    }
}
