/*
 * Passes the version result on to the optional callback; with no callback it is dropped.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.octokit.common.Version
import kotlin.Result

internal class VersionResultConsumer(private val callback: ((Result<Version>) -> Unit)?) :
    (Result<Version>) -> Unit {
    override fun invoke(result: Result<Version>) = callback?.invoke(result) ?: Unit
}
