package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.octokit.common.Version
import kotlin.Result

/**
 * Passes the version result on to the optional callback; with no callback it is dropped.
 */
internal class VersionResultListener(private val callback: ((Result<Version>) -> Unit)?) :
    (Result<Version>) -> Unit {
    override fun invoke(result: Result<Version>) = callback?.invoke(result) ?: Unit
}
