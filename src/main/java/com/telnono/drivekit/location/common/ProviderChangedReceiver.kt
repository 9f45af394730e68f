package com.telnono.drivekit.location.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

/**
 * Calls [onProvidersChanged] on each PROVIDERS_CHANGED broadcast, sent when location services or a
 * provider is turned on or off.
 */
internal class ProviderChangedReceiver(private val onProvidersChanged: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            onProvidersChanged()
        }
    }
}
