package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.octokit.common.Version
import kotlin.Result

/**
 * On success, records the check time even when the returned version is null.
 */
internal class VersionFetchCallback(private val connection: B810TagConnection) : (Result<Version?>) -> Unit {
    override fun invoke(it: Result<Version?>) {
        it.onSuccess { v ->
            connection.applyLastUpdateCheckTime(System.currentTimeMillis())
            // Listeners get a version only when one was returned.
            v?.let { connection.fireVersion(it) }
        }
    }
}
