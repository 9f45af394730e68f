package com.telnono.drivekit.utils.root

import android.os.Build
import java.io.File

/**
 * Looks for signs that the device is rooted; each sign found is one failed check.
 */
object RootDetector {

    private val suPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/su/bin/su",
        "/system/app/Superuser.apk",
    )

    fun check(): RootDetection {
        val failedChecks = mutableListOf<RootPermissionInfo>()
        val tags: String? = Build.TAGS
        // A null Build.TAGS counts as a passed check.
        if (tags != null && tags.contains("test-keys")) {
            // The full tag string goes into the evidence.
            failedChecks += RootPermissionInfo(RootCheck.TEST_KEYS.name, "build tags: $tags")
        }
        // One entry per path found, so two su files give two failed checks.
        suPaths.filter { File(it).exists() }.forEach {
            failedChecks += RootPermissionInfo(RootCheck.SU_BINARY.name, it)
        }
        return RootDetection(failedChecks)
    }
}

/**
 * What one RootDetector.check() found: the device counts as rooted when any check failed.
 */
class RootDetection(private val failedChecks: List<RootPermissionInfo>) {

    val isRooted: Boolean
        get() = failedChecks.isNotEmpty()

    fun permissions(): List<RootPermissionInfo> = failedChecks
}
