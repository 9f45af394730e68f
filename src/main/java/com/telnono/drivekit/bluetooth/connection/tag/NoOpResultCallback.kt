/*
 * Accepts any result and ignores it.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import kotlin.Result

internal object NoOpResultCallback : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) = Unit
}
