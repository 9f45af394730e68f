/*
 * Checks and requests the Bluetooth runtime permissions needed by the running Android version:
 * connect and scan from API 31 (S) onward, and admin below that. The Context is resolved from the
 * DriveKit Koin scope, so that scope must exist before either method is called. Requests go
 * through PermissionRequest. Its outcomes are routed to the granted, denied and forever-denied
 * handlers, which all report through the same Result callback.
 */
package com.telnono.drivekit.bluetooth

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telnono.drivekit.common.PermissionRequest
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import org.koin.core.scope.Scope

class BluetoothPermissionChecker : ScopedKoinComponent {

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    fun hasPermissions(): Boolean {

        // Both methods build the same API-dependent list, so a permission added in one must also
        // be added in the other.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutableListOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            //bluetooth admin permission is needed on android API level < 31
            mutableListOf(Manifest.permission.BLUETOOTH_ADMIN)
        }
        val context: Context = scope.get()
        // True only if every listed permission is granted. A single missing permission makes it
        // false.
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * The callback receives success at once when nothing is missing. Otherwise it fires later from
     * the permission flow.
     */
    fun requestPermissions(activity: AppCompatActivity, callback: (result: Result<Unit>) -> Unit) {

        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            //bluetooth admin permission is needed on android API level < 31
            listOf(Manifest.permission.BLUETOOTH_ADMIN)
        }
        val context: Context = scope.get()

        //check if one the permissions is not granted
        if (permissions.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }) {
            // The whole list is requested again, including entries that are already granted,
            // because PermissionGrantedHandler compares the granted count against the full list.
            PermissionRequest(activity = activity).permissions(permissions)
                .onGranted { PermissionGrantedHandler(permissions, callback).onGranted(it) }
                .onDenied(PermissionDeniedHandler(callback)::onDenied)
                .onForeverDenied(PermissionForeverDeniedHandler(callback)::onForeverDenied)
                .request()
        } else {
            // No permission dialog is shown when every permission is already granted.
            callback(Result.success(Unit))
        }
    }
}
