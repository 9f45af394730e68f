/*
 * Opens an AWAKE distraction while the screen is on and closes it when the screen goes off, for as
 * long as monitoring runs. startMonitoring and stopMonitoring run under the base class lock,
 * switch state between IDLE and RUNNING and wake waiters on its condition. The receiver's callback
 * posts each screen change to a serial executor, so starts and stops run in arrival order, off the
 * broadcast thread. Each posted task checks state again, so broadcasts that arrive after
 * stopMonitoring are dropped.
 */
package com.telnono.drivekit.distractions.detectors.awake

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.telnono.drivekit.distractions.detectors.AbstractDistractionDetector
import com.telnono.drivekit.distractions.detectors.DetectorState
import com.telnono.drivekit.distractions.detectors.unlock.ScreenStateReceiver
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.launch
import org.koin.core.component.get
import org.koin.core.component.inject
import kotlin.concurrent.withLock

/**
 * Records the screen being on (awake) during a drive, whether or not the device is unlocked.
 */
internal class AwakeDetector : AbstractDistractionDetector() {

    /**
     * Created once and reused, so the instance that is unregistered is the same one that was
     * registered.
     */
    private val screenReceiver by lazy { ScreenStateReceiver() }
    private val executor: SerialExecutor by inject()
    /**
     * The list can be replaced, but the detection below records only AWAKE.
     */
    private var supportedTypes = listOf(DistractionType.AWAKE)

    override val monitoredDistractions: List<DistractionType>
        get() = supportedTypes

    override fun setMonitoredDistractions(types: List<DistractionType>) {
        supportedTypes = types
    }

    override fun startMonitoring() {
        lock.withLock {
            // Any state other than IDLE returns here, so a second start never registers the
            // receiver twice.
            if (state != DetectorState.IDLE) {
                Log.v("Not starting awake detector because it's already started", tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
                return
            }
            Log.d("Starting awake detector", tag = LogTag.DISTRACTION, target = LogTarget.LOCAL)
            val context = get<Context>()
            // A screen already on at start sends no broadcast, so the distraction is opened here.
            if ((context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive &&
                !hasOngoingDistraction(DistractionType.AWAKE)) {
                startDistraction(type = DistractionType.AWAKE)
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            // Set before registering, so the first broadcast already has a handler.
            screenReceiver.onScreenStateChanged = { isOn -> if (isOn) postScreenOn() else postScreenOff() }
            ContextCompat.registerReceiver(context, screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            state = DetectorState.RUNNING
            condition.signalAll()
        }
    }

    override fun stopMonitoring() {
        lock.withLock {
            if (state != DetectorState.RUNNING) {
                Log.v("Not stopping awake detector because it's not running", tag = LogTag.DISTRACTION, target = LogTarget.CONSOLE)
                return
            }
            Log.d("Stopping awake detector", tag = LogTag.DISTRACTION, target = LogTarget.LOCAL)
            try {
                // Unregistering a receiver that is not registered throws, so the failure is logged
                // and the stop still completes.
                get<Context>().unregisterReceiver(screenReceiver)
            } catch (t: Throwable) {
                Log.e("Unable to unregister screen receiver", tag = LogTag.DISTRACTION, throwable = t)
            }
            // Cleared so that a late broadcast no longer posts tasks.
            screenReceiver.onScreenStateChanged = null
            // An open distraction ends with monitoring, since no screen-off will close it now.
            stopOngoingDistraction(DistractionType.AWAKE)
            state = DetectorState.IDLE
            condition.signalAll()
        }
    }

    private fun postScreenOn() = executor.launch {
        // State is checked on the executor because it may have changed between the broadcast and
        // this task.
        if (state != DetectorState.RUNNING || hasOngoingDistraction(DistractionType.AWAKE)) return@launch
        startDistraction(type = DistractionType.AWAKE)
    }

    private fun postScreenOff() = executor.launch {
        if (state != DetectorState.RUNNING) return@launch
        try {
            findOngoingDistraction(DistractionType.AWAKE)?.let { stopDistraction(it) }
        } catch (e: Throwable) {
            Log.e("Screen off handling failed", tag = LogTag.DISTRACTION, throwable = e)
        }
    }
}
