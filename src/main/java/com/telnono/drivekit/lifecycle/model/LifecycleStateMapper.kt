/*
 * Converts lifecycle states one-to-one between the internal LifecycleState enum and androidx
 * Lifecycle.State, each constant mapping to the one of the same name.
 */
package com.telnono.drivekit.lifecycle.model

import androidx.lifecycle.Lifecycle

/**
 * Converts internal LifecycleState to Android Lifecycle.State.
 */
internal fun LifecycleState.toAndroidState(): Lifecycle.State {
    return when (this) {
        LifecycleState.DESTROYED -> Lifecycle.State.DESTROYED
        LifecycleState.INITIALIZED -> Lifecycle.State.INITIALIZED
        LifecycleState.CREATED -> Lifecycle.State.CREATED
        LifecycleState.STARTED -> Lifecycle.State.STARTED
        LifecycleState.RESUMED -> Lifecycle.State.RESUMED
    }
}

/**
 * Converts Android Lifecycle.State to internal LifecycleState.
 */
internal fun Lifecycle.State.fromAndroidState(): LifecycleState {
    // Called on every read of the monitor's lifecycleState. With no else branch, any new constant
    // on either side must be mapped before this compiles.
    return when (this) {
        Lifecycle.State.DESTROYED -> LifecycleState.DESTROYED
        Lifecycle.State.INITIALIZED -> LifecycleState.INITIALIZED
        Lifecycle.State.CREATED -> LifecycleState.CREATED
        Lifecycle.State.STARTED -> LifecycleState.STARTED
        Lifecycle.State.RESUMED -> LifecycleState.RESUMED
    }
}
