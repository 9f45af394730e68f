package com.telnono.drivekit.trip.tripdetector

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Wraps a lambda as a LiveData Observer. Equality follows the wrapped function, so removeObserver
 * can match a wrapper built around the same lambda.
 */
class ObserverFunctionAdapter(val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    /**
     * Equal only to observers that also expose a function delegate equal to this one.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    /**
     * Kept consistent with equals by hashing the wrapped function.
     */
    override fun hashCode(): Int = function.hashCode()
}
