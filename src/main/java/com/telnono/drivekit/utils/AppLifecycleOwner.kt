/*
 * LifecycleOwner whose state is set by hand, from INITIALIZED through STARTED to DESTROYED via
 * start and destroy, with each change posted to the main thread as LifecycleRegistry expects.
 */
package com.telnono.drivekit.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.telnono.octokit.common.executeOnMainThread

class AppLifecycleOwner : LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    init {
        executeOnMainThread {
            registry.currentState = Lifecycle.State.INITIALIZED
        }
    }

    fun start() {
        executeOnMainThread {
            registry.currentState = Lifecycle.State.STARTED
        }
    }

    fun destroy() {
        executeOnMainThread {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }

    override fun getLifecycle(): Lifecycle = registry
}
