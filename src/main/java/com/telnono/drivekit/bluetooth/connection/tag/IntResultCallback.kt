/*
 * Passes the integer result on to the optional callback; with no callback it is dropped.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import kotlin.Result

internal class IntResultCallback(private val callback: ((Result<Int>) -> Unit)?) :
    (Result<Int>) -> Unit {
    override fun invoke(result: Result<Int>) = callback?.invoke(result) ?: Unit
}
