package com.telnono.drivekit.lifecycle

import com.telnono.drivekit.lifecycle.model.LifecycleEvent

/**
 * Receives the application process lifecycle events.
 */
fun interface LifecycleListener {
    /**
     * A fun interface, so a lambda can serve as a listener.
     */
    fun onEvent(event: LifecycleEvent)
}
