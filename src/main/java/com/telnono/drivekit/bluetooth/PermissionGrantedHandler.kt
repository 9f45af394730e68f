/*
 * Reports success only when the granted list is as long as the requested list. Otherwise the
 * callback is not invoked.
 */
package com.telnono.drivekit.bluetooth

class PermissionGrantedHandler(private val requested: List<String>, private val callback: (result: Result<Unit>) -> Unit) {

    fun onGranted(permissions: List<String>) {
        if (permissions.size == requested.size) {
            callback(Result.success(Unit))
        }
    }
}
