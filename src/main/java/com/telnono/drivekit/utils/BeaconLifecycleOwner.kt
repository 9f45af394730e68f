package com.telnono.drivekit.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Lifecycle of beacon ranging: observers tied to it hear ranged beacons only while ranging runs.
 * Its tasks change the state and must run on the main thread, as LifecycleRegistry expects.
 */
class BeaconLifecycleOwner : LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    /** Makes the lifecycle active: ranging started */
    class StartRangingLifecycleTask(private val owner: BeaconLifecycleOwner) : () -> Unit {
        override fun invoke() {
            // From CREATED the registry passes through STARTED to RESUMED, dispatching each event,
            // and LiveData observers turn active.
            owner.registry.currentState = Lifecycle.State.RESUMED
        }
    }

    /** Makes the lifecycle inactive: ranging stopped */
    class StopRangingLifecycleTask(private val owner: BeaconLifecycleOwner) : () -> Unit {
        override fun invoke() {
            // CREATED, not DESTROYED, so ranging can resume this lifecycle later; observers stay
            // registered but inactive.
            owner.registry.currentState = Lifecycle.State.CREATED
        }
    }
}
