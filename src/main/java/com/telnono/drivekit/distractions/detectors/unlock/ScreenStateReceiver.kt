package com.telnono.drivekit.distractions.detectors.unlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reports the screen turned on or unlocked (user present) as true, the screen turned off as false;
 * each detector registers it for the actions it needs.
 */
internal class ScreenStateReceiver : BroadcastReceiver() {

    /**
     * Null until a detector sets it; broadcasts that arrive before then are dropped.
     */
    var onScreenStateChanged: ((Boolean) -> Unit)? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is ignored. Screen-on and the unlock that follows both
        // report true, so a listener can get true twice in a row.
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> onScreenStateChanged?.invoke(true)
            Intent.ACTION_SCREEN_OFF -> onScreenStateChanged?.invoke(false)
        }
    }
}
