package com.telnono.drivekit.lifecycle

import com.telnono.drivekit.lifecycle.model.LifecycleState
import com.telnono.octokit.observers.ListenedBy

/**
 * Interface for monitoring Android application lifecycle state changes.
 * Provides access to current lifecycle state and foreground status.
 */
interface LifecycleMonitor : ListenedBy<LifecycleListener> {

    /**
     * Current lifecycle state of the application process.
     */
    val lifecycleState: LifecycleState

    /**
     * Starts the lifecycle monitoring.
     */
    fun start()

    /**
     * Stops the lifecycle monitoring.
     */
    fun stop()

    /**
     * Whether the monitor is idle or running.
     */
    val state: MonitorState

    /**
     * Disposes of the lifecycle monitor and cleans up resources.
     */
    fun dispose()

    /**
     * Returns true while the application process is in the foreground.
     */
    fun isForeground(): Boolean
}
