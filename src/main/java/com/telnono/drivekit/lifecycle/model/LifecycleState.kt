package com.telnono.drivekit.lifecycle.model

/**
 * Process lifecycle states, one per androidx Lifecycle.State.
 */
enum class LifecycleState {
    /**
     * Declared in the same order as Lifecycle.State, so ordinal comparisons agree with it.
     */
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
