/*
 * Tracks whether the app process is in the foreground and forwards process lifecycle events to
 * listeners while running. One observer is attached to the process lifecycle at construction. It
 * updates the foreground flag on every start and stop event, but passes events on only while the
 * state is RUNNING. The start and stop methods toggle that state under a reentrant lock that also
 * guards the foreground flag.
 */
package com.telnono.drivekit.lifecycle.implementation

import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.lifecycle.LifecycleListener
import com.telnono.drivekit.lifecycle.LifecycleMonitor
import com.telnono.drivekit.lifecycle.MonitorState
import com.telnono.drivekit.lifecycle.model.LifecycleEvent
import com.telnono.drivekit.lifecycle.model.LifecycleState
import com.telnono.drivekit.lifecycle.model.fromAndroidEvent
import com.telnono.drivekit.lifecycle.model.fromAndroidState
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.executors.HandlerExecutor
import com.telnono.octokit.extensions.launch
import com.telnono.octokit.observers.SubscriptionsBag
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.scope.Scope

internal class LifecycleMonitorImpl : LifecycleMonitor, ScopedKoinComponent {
    override val listeners: SubscriptionsBag<LifecycleListener> = SubscriptionsBag()

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * Read and written under the lock, so the observer's RUNNING check sees changes made by start
     * or stop on any thread. The lock is reentrant, so start and stop can use this accessor while
     * already holding it.
     */
    override var state: MonitorState = MonitorState.IDLE
        get() = lock.withLock { field }
        set(value) = lock.withLock { field = value }
    private val lock: Lock = ReentrantLock()
    /**
     * Signalled on each transition made by start or stop; signalAll requires the lock to be held,
     * which withLock provides.
     */
    private val stateCondition = lock.newCondition()
    private val processOwner: LifecycleOwner = ProcessLifecycleOwner.get()
    /**
     * Seeded from the running process list at construction, before any observer event arrives;
     * ON_START and ON_STOP overwrite it afterwards.
     */
    private var inForeground = isAppInForeground(scope.get())

    // True if a foreground process of this app is found, or if running processes cannot be read
    private fun isAppInForeground(context: Context): Boolean {
        // If the service is missing or not an ActivityManager, the app counts as foreground, so an
        // unreadable process list never reports background.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return true

        val appProcesses = activityManager.runningAppProcesses ?: return true
        val packageName = context.packageName
        // For example, an entry with IMPORTANCE_FOREGROUND whose pkgList holds this package gives
        // true; the same package at a lower importance, or only other apps in the foreground,
        // gives false.
        return appProcesses.any { appProcessInfo ->
            appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcessInfo.pkgList.contains(packageName)
        }
    }

    private fun setForeground(value: Boolean) = lock.withLock { inForeground = value }

    private fun dispatchEvent(e: LifecycleEvent) {
        listeners.forEachListener { it.onEvent(e) }
    }

    /**
     * Declared before the init block so it is already initialised when registerObserver adds it.
     * The foreground flag updates even while IDLE, so isForeground stays current before start.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        val e = event.fromAndroidEvent()
        when (e) {
            LifecycleEvent.ON_START -> setForeground(true)
            LifecycleEvent.ON_STOP -> setForeground(false)
            else -> {}
        }
        // Events that arrive while IDLE are dropped, not queued.
        if (state == MonitorState.RUNNING) {
            dispatchEvent(e)
        }
    }

    init {
        registerObserver()
    }

    override fun start() = lock.withLock {
        // Only IDLE moves to RUNNING; a repeated start just logs to the console.
        if (state != MonitorState.IDLE) {
            Log.v(
                "Not starting lifecycle monitor it is already running",
                target = LogTarget.CONSOLE,
                tag = LogTag.LIFECYCLE
            )
        } else {
            Log.i(
                "Starting lifecycle monitor",
                tag = LogTag.LIFECYCLE
            )
            state = MonitorState.RUNNING
            stateCondition.signalAll()
        }
    }

    override fun stop() = lock.withLock {
        // Only RUNNING moves back to IDLE; stopping an idle monitor just logs.
        if (state != MonitorState.RUNNING) {
            Log.v(
                "Not stopping lifecycle monitor because it is not running",
                target = LogTarget.CONSOLE,
                tag = LogTag.LIFECYCLE
            )
        } else {
            Log.i(
                "Stopping lifecycle monitor",
                tag = LogTag.LIFECYCLE
            )
            state = MonitorState.IDLE
            stateCondition.signalAll()
        }
    }

    /**
     * Read from the process lifecycle on each access rather than cached, so it does not depend on
     * start having been called.
     */
    override val lifecycleState: LifecycleState
        get() = processOwner.lifecycle.currentState.fromAndroidState()

    private fun registerObserver() {
        // Lifecycle observers must be added on the main thread, so this is posted there and may
        // finish after the constructor returns. When added, the observer is brought up to the
        // current state, for example ON_CREATE then ON_START, which sets the foreground flag to
        // true.
        HandlerExecutor.MAIN.launch {
            processOwner.lifecycle.addObserver(lifecycleObserver)
        }
    }

    override fun dispose() {
        Log.i("Disposing lifecycle monitor", tag = LogTag.LIFECYCLE)
        // Removal is posted to the main thread like registration; the monitor state is left as it
        // was.
        HandlerExecutor.MAIN.launch {
            processOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    /**
     * Taken under the lock so the value read is the last one set by setForeground or the
     * constructor.
     */
    override fun isForeground(): Boolean = lock.withLock { inForeground }
}
