/*
 * Forwards a Result to an optional callback, which receives it as its receiver. When the callback
 * is null, the result is silently dropped.
 */
package com.telnono.drivekit.bluetooth.manager

class NullableResultCallback(private val callback: (Result<Unit>.() -> Unit)?) : (Result<Unit>) -> Unit {

    override fun invoke(p1: Result<Unit>) {
        notifyResult(p1)
    }

    private fun notifyResult(result: Result<Unit>) {
        callback?.invoke(result)
    }

}
