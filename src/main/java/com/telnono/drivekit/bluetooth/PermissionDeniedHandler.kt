/*
 * Turns a denial into a PermissionException failure passed to the callback, with the denied
 * permissions named in the message.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.drivekit.common.DriveKitException

class PermissionDeniedHandler(
    private val callback: (result: Result<Unit>) -> Unit
) {

    fun onDenied(permissions: List<String>) {

        callback(Result.failure(DriveKitException.PermissionException("required bluetooth permission were not granted: $permissions denied")))
    }
}
