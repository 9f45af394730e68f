/*
 * Raises handheld or handsfree call distractions from the phone state and the audio route.
 * Receiver callbacks hand off-hook and idle events to the executor. Off-hook schedules a delayed
 * check that starts an event backdated to the moment of off-hook. Idle ends all events and stops
 * both timers. During a call, a fixed-rate poll swaps handheld for handsfree, or the reverse, when
 * the route changes. Every handler runs under the shared lock and acts only while the state is
 * RUNNING.
 */
package com.telnono.drivekit.distractions.detectors.call

import android.content.Context
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.telnono.drivekit.devicestate.DeviceStateChecker
import com.telnono.drivekit.distractions.detectors.AbstractDistractionDetector
import com.telnono.drivekit.distractions.detectors.DetectorState
import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.drivekit.distractions.model.DistractionType.CALL_HANDHELD
import com.telnono.drivekit.distractions.model.DistractionType.CALL_HANDSFREE
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.fixedRateTimer
import com.telnono.octokit.common.now
import com.telnono.octokit.executors.SerialExecutor
import com.telnono.octokit.extensions.launch
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Detects phone call and speakerphone events.
 *
 * Combines a state-based approach with a periodic safety-net poll to handle edge
 * cases where broadcasts alone are unreliable, for instance when the user
 * switches between handset and speakerphone mid-call. Phone state is read
 * synchronously through [DeviceStateChecker], and ongoing events are reconciled
 * every [POLL_INTERVAL_MS] as a fallback for missed broadcasts.
 */
internal class CallDetector : AbstractDistractionDetector() {

    /**
     * Fixed-rate poll timer. It is null after idle or stop, and checkCall restarts it on the next
     * call.
     */
    private var timer: Timer? = null
    /**
     * Non-null only from scheduling a delayed check until that check fires. The task clears it
     * itself, so isTaskPending gates both scheduleCheck and runTick.
     */
    private var pendingTask: TimerTask? = null
    private val receiver by lazy { CallStateReceiver() }
    private val deviceState: DeviceStateChecker by lazy { scope.get() }
    private val executor: SerialExecutor by lazy { scope.get() }
    private var distractionTypes = listOf(CALL_HANDHELD, CALL_HANDSFREE)

    override fun startMonitoring() = locked {
        if (state != DetectorState.IDLE) {
            Log.v(
                "Not starting call detector because it's already started",
                tag = LogTag.DISTRACTION,
                target = LogTarget.CONSOLE
            )
            return@locked
        }
        Log.d("Starting call detector", tag = LogTag.DISTRACTION, target = LogTarget.LOCAL)
        // An initial check with no backdating picks up a call that was already in progress at
        // start, CHECK_DELAY_MS later.
        registerPhoneStateReceiver()
        schedulePolling()
        scheduleCheck()
        state = DetectorState.RUNNING
        condition.signalAll()
    }

    override fun stopMonitoring() = locked {
        if (state != DetectorState.RUNNING) {
            Log.v(
                "Not stopping call detector because it's not running",
                tag = LogTag.DISTRACTION,
                target = LogTarget.CONSOLE
            )
            return@locked
        }
        Log.d("Stopping call detector", tag = LogTag.DISTRACTION, target = LogTarget.LOCAL)
        unregisterPhoneStateReceiver()
        cancelPollTimer()
        cancelPendingTask()
        // Ends open call events so none outlive the receiver and timers that would close them.
        stopOngoingDistractions(distractionTypes)
        state = DetectorState.IDLE
        condition.signalAll()
    }

    override val monitoredDistractions get() = distractionTypes

    override fun setMonitoredDistractions(types: List<DistractionType>) {
        distractionTypes = types
    }

    private fun registerPhoneStateReceiver() {
        val context = scope.get<Context>()
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Callbacks are attached after registering and cleared on unregister, so a null callback
        // makes the receiver drop the broadcast.
        receiver.offHookCallback = { dispatchOffHook() }
        receiver.idleCallback = { dispatchIdle() }
    }

    private fun unregisterPhoneStateReceiver() {
        val context = scope.get<Context>()
        // unregisterReceiver throws if the receiver is not registered; the failure is only logged.
        runCatching { context.unregisterReceiver(receiver) }
            .onFailure {
                Log.e(
                    "Unable to unregister broadcast receiver broadcastReceiver",
                    throwable = it,
                    tag = LogTag.DISTRACTION
                )
            }
            .getOrNull()
        receiver.offHookCallback = null
        receiver.idleCallback = null
    }

    /**
     * Moves handling off the broadcast thread, so the lock is taken on the executor rather than in
     * onReceive.
     */
    private fun dispatchOffHook() = executor.launch { handleOffHook() }

    private fun handleOffHook() = locked {
        if (state != DetectorState.RUNNING) return@locked
        // Off-hook at 10_000 fires checkCall near 15_000, which starts the event at now() - 5_000,
        // about 10_000.
        scheduleCheck(CHECK_DELAY_MS)
    }

    private fun dispatchIdle() = executor.launch { handleIdle() }

    private fun handleIdle() = locked {
        if (state != DetectorState.RUNNING) return@locked
        // Call ended: closes events of every monitored type and drops the poll and any pending
        // check.
        stopOngoingDistractions(distractionTypes)
        cancelPollTimer()
        cancelPendingTask()
    }

    /**
     * Re-checks every [POLL_INTERVAL_MS] whether a call or speakerphone event is missing.
     * State-based detection: the device state determines which type of event is in progress.
     */
    private fun schedulePolling() {
        // Cancels the previous timer first so only one poll ticks at a time.
        timer?.cancel()
        timer = fixedRateTimer(
            interval = POLL_INTERVAL_MS,
            timeUnit = TimeUnit.MILLISECONDS,
            action = createTickAction()
        )
    }

    private fun createTickAction(): (TimerTask) -> Unit = { executor.launch { runTick() } }

    private fun runTick() = locked {
        if (state != DetectorState.RUNNING) return@locked
        // While a delayed check is pending, the poll leaves classification to that check.
        if (isTaskPending()) return@locked
        if (!deviceState.isInCall()) return@locked
        runCatching {
            val type = currentDistractionType()
            val atMillis = now()
            // Route switch: if the previous event was HANDHELD and the tick sees HANDSFREE, it
            // stops HANDHELD and starts HANDSFREE at the same timestamp.
            findOngoingDistraction(opposite(type))?.let { stopDistraction(it, atMillis) }
            if (type in getConfiguredDistractions() && !hasOngoingDistraction(type)) {
                startDistraction(type, atMillis)
            }
        }.onFailure {
            // Failures are logged inside the lock body, so the tick ends normally and the timer
            // keeps firing.
            Log.e("Audio route monitoring tick handling failed", throwable = it, tag = LogTag.DISTRACTION)
        }
    }

    /**
     * Checks the call after [CHECK_DELAY_MS]; a started event is backdated by [delayMillis].
     */
    private fun scheduleCheck(delayMillis: Long = 0) {
        // A second off-hook while a check is pending is ignored, and nothing is scheduled when no
        // call is active.
        if (isTaskPending()) return
        if (!deviceState.isInCall()) return
        pendingTask?.cancel()
        // The wait is always CHECK_DELAY_MS; delayMillis only shifts the recorded start time.
        pendingTask = delayedTask(CHECK_DELAY_MS) {
            pendingTask = null
            executor.launch { checkCall(delayMillis) }
        }
    }

    private fun checkCall(delayMillis: Long) = locked {
        if (state != DetectorState.RUNNING) return@locked
        if (!deviceState.isInCall()) return@locked
        val type = currentDistractionType()
        if (type in getConfiguredDistractions() && !hasOngoingDistraction(type)) {
            startDistraction(type, now() - delayMillis)
        }
        // Restarts the poll, which idle or stop may have cancelled.
        schedulePolling()
    }

    /**
     * Handset routing maps to CALL_HANDHELD and any other route to CALL_HANDSFREE; runTick and
     * checkCall both classify through this mapping.
     */
    private fun currentDistractionType() = if (deviceState.isHandsetRouted()) CALL_HANDHELD else CALL_HANDSFREE

    /**
     * Any type other than CALL_HANDSFREE maps to CALL_HANDSFREE.
     */
    private fun opposite(type: DistractionType) = when (type) {
        CALL_HANDSFREE -> CALL_HANDHELD
        else -> CALL_HANDSFREE
    }

    private fun isTaskPending() = pendingTask != null

    private fun cancelPendingTask() {
        pendingTask?.cancel()
        pendingTask = null
    }

    private fun cancelPollTimer() {
        timer?.cancel()
        timer = null
    }

    private companion object {

        /**
         * POLL_INTERVAL_MS paces runTick. CHECK_DELAY_MS is both the wait before checkCall and the
         * backdating offset after off-hook.
         */
        const val POLL_INTERVAL_MS = 2_000L

        const val CHECK_DELAY_MS = 5_000L
    }
}
