/*
 * Accepts any result and ignores it.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import kotlin.Result

internal object DiscardResultCallback : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) = Unit
}
