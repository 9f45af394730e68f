package com.telnono.drivekit.lifecycle.model

/**
 * Process lifecycle events, one per androidx Lifecycle.Event.
 */
enum class LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    /**
     * Mirrors Lifecycle.Event.ON_ANY, which matches every event.
     */
    ON_ANY
}
