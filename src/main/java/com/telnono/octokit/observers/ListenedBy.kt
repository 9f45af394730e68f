package com.telnono.octokit.observers

import java.util.concurrent.Executor

/**
 * Something that notifies listeners of type [T]; each listener is called on the executor it
 * subscribed with.
 */
interface ListenedBy<T> {

    /**
     * Implementers supply the bag, and subscribe and unsubscribe only delegate to it.
     */
    val listeners: SubscriptionsBag<T>

    fun subscribe(listener: T, executor: Executor) = listeners.subscribe(listener, executor)

    fun unsubscribe(listener: T) = listeners.unsubscribe(listener)
}
