/*
 * Records UNLOCK distractions while the device has a secure lock screen: a distraction starts when
 * the device is unlocked and stops when the screen goes off. startMonitoring and stopMonitoring
 * change the detector state under the base class lock, register or unregister a screen broadcast
 * receiver, and signal the shared condition. The receiver's callback hands each screen change to
 * postUnlock or postScreenLocked. Both run on the injected executor and do nothing unless the
 * state is RUNNING. Only one UNLOCK distraction is open at a time, because each start path first
 * checks for an ongoing one.
 */
package com.telnono.drivekit.distractions.detectors.unlock

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.telnono.drivekit.devicestate.DeviceStateChecker
import com.telnono.drivekit.distractions.detectors.AbstractDistractionDetector
import com.telnono.drivekit.distractions.detectors.DetectorState
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.launch
import org.koin.core.component.KoinScopeComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import kotlin.concurrent.withLock

/**
 * We can only detect the unlock if the passcode is enabled.
 */
internal class UnlockDetector :
    AbstractDistractionDetector(), KoinScopeComponent {

    private val deviceState: DeviceStateChecker by inject()
    private val screenReceiver by lazy { ScreenStateReceiver() }
    private val executor: SerialExecutor by inject()
    private var supportedTypes = listOf<DistractionType>(DistractionType.UNLOCK)

    /**
     * Stop this detector.
     */
    override fun stopMonitoring() {
        lock.withLock {
            // Only a RUNNING detector is stopped. Calling stop a second time, or before start,
            // just logs and returns.
            if (state != DetectorState.RUNNING) {
                Log.v(
                    text = "Not stopping unlock detector because it's not running",
                    tag = LogTag.DISTRACTION,
                    target = LogTarget.CONSOLE
                )
                return
            }
            Log.d(
                text = "Stopping unlock detector",
                tag = LogTag.DISTRACTION,
                target = LogTarget.LOCAL
            )

            // The receiver is removed first, so no screen event can start a new distraction after
            // the ongoing one is closed below.
            unregisterScreenReceiver()

            stopOngoingDistraction(DistractionType.UNLOCK)

            state = DetectorState.IDLE

            condition.signalAll()
        }
    }

    /**
     * Start monitoring for unlocks if the passcode is enabled.
     */
    override fun startMonitoring() {
        lock.withLock {
            // Start is accepted only from IDLE, so a second call while RUNNING does not register
            // the receiver twice.
            if (state != DetectorState.IDLE) {
                Log.v(
                    text = "Not starting unlock detector because it's already started",
                    tag = LogTag.DISTRACTION,
                    target = LogTarget.CONSOLE
                )
                return
            }

            // Without a secure keyguard the state stays IDLE, so a later call can try to start
            // again.
            if (!deviceState.isKeyguardSecure()) {
                Log.i(
                    text = "Not starting unlock detector because passcode is not enabled",
                    tag = LogTag.DISTRACTION,
                    target = LogTarget.LOCAL
                )
                return
            }

            Log.d(
                text = "Starting unlock detector",
                tag = LogTag.DISTRACTION,
                target = LogTarget.LOCAL
            )

            // Broadcasts only report later changes, so a device that is already unlocked at start
            // gets its UNLOCK distraction here.
            emitUnlockIfPasscodeSet()

            registerScreenReceiver()

            state = DetectorState.RUNNING

            condition.signalAll()
        }
    }

    /**
     * This only changes the reported list. The start calls in this class always use UNLOCK.
     */
    override fun setMonitoredDistractions(distractions: List<DistractionType>) {
        this.supportedTypes = distractions
    }

    override val monitoredDistractions: List<DistractionType> get() = this.supportedTypes

    /**
     * Handle screen locked event.
     */
    fun postScreenLocked() {
        executor.launch {
            if (state != DetectorState.RUNNING) {
                return@launch
            }
            try {
                // If no UNLOCK distraction is open, there is nothing to stop, for example when the
                // screen goes off while the device is still locked.
                val device = findOngoingDistraction(DistractionType.UNLOCK) ?: return@launch
                stopDistraction(distraction = device)
            } catch (e: Throwable) {
                Log.e("Screen locked handling failed", tag = LogTag.DISTRACTION, throwable = e)
            }
        }
    }

    /**
     * Handle device unlocked event.
     */
    fun postUnlock() {
        executor.launch {
            if (state != DetectorState.RUNNING) {
                return@launch
            }
            // Repeated unlock events while a distraction is open are ignored, rather than opening
            // a second distraction.
            if (hasOngoingDistraction(DistractionType.UNLOCK)) {
                return@launch
            }
            startDistraction(type = DistractionType.UNLOCK)
        }
    }

    private fun registerScreenReceiver() {
        get<Context>().let { ctx ->
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }

            ContextCompat.registerReceiver(
                ctx,
                screenReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )

            // A true value from the receiver maps to postUnlock and a false value maps to
            // postScreenLocked.
            screenReceiver.onScreenStateChanged = { isOn ->
                if (isOn) {
                    postUnlock()
                } else {
                    postScreenLocked()
                }
            }
        }
    }

    private fun emitUnlockIfPasscodeSet() {
        if (deviceState.isDeviceUnlocked() && !hasOngoingDistraction(DistractionType.UNLOCK)) {
            startDistraction(type = DistractionType.UNLOCK)
        }
    }

    private fun unregisterScreenReceiver() {
        get<Context>().let { ctx ->
            try {
                ctx.unregisterReceiver(screenReceiver)
            } catch (t: Throwable) {
                Log.e("Unable to unregister broadcast receiver broadcastReceiver", tag = LogTag.DISTRACTION, throwable = t)
            }
            // Cleared even when unregistering throws, so the lazily created receiver keeps no link
            // back to this detector.
            screenReceiver.onScreenStateChanged = null
        }
    }
}
