/*
 * Converts lifecycle events one-to-one between the internal LifecycleEvent enum and androidx
 * Lifecycle.Event, each constant mapping to the one of the same name, so a round trip through both
 * functions returns the starting value.
 */
package com.telnono.drivekit.lifecycle.model

import androidx.lifecycle.Lifecycle

/**
 * Converts internal LifecycleEvent to Android Lifecycle.Event.
 */
internal fun LifecycleEvent.toAndroidEvent(): Lifecycle.Event {
    // The when is an exhaustive expression with no else branch, so adding a LifecycleEvent
    // constant fails compilation until it is mapped here.
    return when (this) {
        LifecycleEvent.ON_CREATE -> Lifecycle.Event.ON_CREATE
        LifecycleEvent.ON_START -> Lifecycle.Event.ON_START
        LifecycleEvent.ON_RESUME -> Lifecycle.Event.ON_RESUME
        LifecycleEvent.ON_PAUSE -> Lifecycle.Event.ON_PAUSE
        LifecycleEvent.ON_STOP -> Lifecycle.Event.ON_STOP
        LifecycleEvent.ON_DESTROY -> Lifecycle.Event.ON_DESTROY
        LifecycleEvent.ON_ANY -> Lifecycle.Event.ON_ANY
    }
}

/**
 * Converts Android Lifecycle.Event to internal LifecycleEvent.
 */
internal fun Lifecycle.Event.fromAndroidEvent(): LifecycleEvent {
    // Used by the monitor's observer to translate each Android event before updating the
    // foreground flag and notifying listeners.
    return when (this) {
        Lifecycle.Event.ON_CREATE -> LifecycleEvent.ON_CREATE
        Lifecycle.Event.ON_START -> LifecycleEvent.ON_START
        Lifecycle.Event.ON_RESUME -> LifecycleEvent.ON_RESUME
        Lifecycle.Event.ON_PAUSE -> LifecycleEvent.ON_PAUSE
        Lifecycle.Event.ON_STOP -> LifecycleEvent.ON_STOP
        Lifecycle.Event.ON_DESTROY -> LifecycleEvent.ON_DESTROY
        Lifecycle.Event.ON_ANY -> LifecycleEvent.ON_ANY
    }
}
