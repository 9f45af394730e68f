package com.telnono.octokit.observers

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Listeners, each with the executor it was subscribed with. Thread-safe; listeners are held
 * strongly until unsubscribed.
 */
class SubscriptionsBag<T> {

    private class Subscription<T>(val listener: T, val executor: Executor)

    /**
     * Copy-on-write lets forEachListener iterate a snapshot without locking while subscriptions
     * change.
     */
    private val subscriptions = CopyOnWriteArrayList<Subscription<T>>()

    /** Subscribing a listener again replaces its executor. */
    @Synchronized
    fun subscribe(listener: T, executor: Executor) {
        /**
         * Removing and adding happen together under the lock, so a listener is never held twice. A
         * resubscribed listener moves to the end.
         */
        subscriptions.removeAll { it.listener == listener }
        subscriptions.add(Subscription(listener, executor))
    }

    @Synchronized
    fun unsubscribe(listener: T) {
        subscriptions.removeAll { it.listener == listener }
    }

    /** Calls [action] once for each listener, on that listener's executor. */
    fun forEachListener(action: (T) -> Unit) {
        for (subscription in subscriptions) {
            try {
                // The action runs asynchronously. A listener unsubscribed after this point may
                // still be called once.
                subscription.executor.execute { action(subscription.listener) }
            } catch (e: RejectedExecutionException) {
                // An executor that rejects, for example one that has been shut down, skips only
                // its own listener. The rest are still notified.
                Log.w("octokit", "Listener ${subscription.listener} not notified", e)
            }
        }
    }

    fun clear() = subscriptions.clear()

    fun isEmpty(): Boolean = subscriptions.isEmpty()
}
