/*
 * Reports permanently denied permissions as a PermissionException failure through the callback,
 * with a message that lists them as forever denied.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.drivekit.common.DriveKitException

class PermissionForeverDeniedHandler(
    private val callback: (result: Result<Unit>) -> Unit
) {

    fun onForeverDenied(permissions: List<String>) {
        callback(Result.failure(DriveKitException.PermissionException("required bluetooth permission were not granted: $permissions forever denied")))
    }
}
