/*
 * Reports car connection from the system's car-mode broadcasts. start registers one receiver and
 * then checks the current UI mode, because a phone already in car mode sends no enter broadcast;
 * stop unregisters the receiver. The connected flag turns repeated enter or exit broadcasts into a
 * single onCarConnected or onCarDisconnected. Every method is synchronized on this object, so
 * listeners are called while its monitor is held.
 */
package com.telnono.drivekit.androidauto.implementation

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.telnono.drivekit.androidauto.AndroidAutoCallback
import com.telnono.drivekit.androidauto.AndroidAutoListener
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.observers.SubscriptionsBag
import org.koin.core.component.get

/**
 * Follows the system car mode, which the phone enters while connected to a car's head unit.
 */
internal class AndroidAutoImpl : AndroidAutoService, AndroidAutoCallback, ScopedKoinComponent {

    override val listeners = SubscriptionsBag<AndroidAutoListener>()

    private var connected = false
    private var receiver: BroadcastReceiver? = null

    @Synchronized
    override fun start() {
        // Calling start again while a receiver is registered does nothing.
        if (receiver != null) return
        Log.d("Starting Android Auto monitoring", tag = LogTag.SYSTEM)
        val context = get<Context>()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    UiModeManager.ACTION_ENTER_CAR_MODE -> onConnected()
                    UiModeManager.ACTION_EXIT_CAR_MODE -> onDisconnected()
                }
            }
        }.also {
            val filter = IntentFilter().apply {
                addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
                addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
            }
            // Exported, so the receiver can get broadcasts sent from outside the app.
            ContextCompat.registerReceiver(context, it, filter, ContextCompat.RECEIVER_EXPORTED)
        }
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR) onConnected()
    }

    @Synchronized
    override fun stop() {
        val current = receiver ?: return
        Log.d("Stopping Android Auto monitoring", tag = LogTag.SYSTEM)
        try {
            get<Context>().unregisterReceiver(current)
        } catch (t: Throwable) {
            // A failed unregister is only logged; the receiver is forgotten either way.
            Log.e("Unable to unregister car mode receiver", tag = LogTag.SYSTEM, throwable = t)
        }
        receiver = null
        // Reset without telling listeners. After a stop and a new start, a car that is still
        // connected is therefore reported again by the mode check.
        connected = false
    }

    @Synchronized
    override fun onConnected() {
        if (connected) return
        connected = true
        Log.i("Car connected", tag = LogTag.SYSTEM)
        listeners.forEachListener { it.onCarConnected() }
    }

    @Synchronized
    override fun onDisconnected() {
        if (!connected) return
        connected = false
        Log.i("Car disconnected", tag = LogTag.SYSTEM)
        listeners.forEachListener { it.onCarDisconnected() }
    }
}
