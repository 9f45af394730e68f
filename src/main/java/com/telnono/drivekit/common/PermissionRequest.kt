package com.telnono.drivekit.common

import androidx.fragment.app.FragmentActivity

/**
 * Asks for runtime permissions through the [PermissionFragment] of [activity], which queues the
 * requests and runs them one at a time. Exactly one callback answers each request: onForeverDenied
 * when the system won't show the prompt again for one of the permissions, else onDenied when one
 * was refused, else onGranted with all of them. The callbacks and permissions in place when
 * request() is called are the ones used, so a callback may set new ones and request again.
 */
class PermissionRequest(private val activity: FragmentActivity) {

    /**
     * Copied when request() runs, so later changes only affect later requests.
     */
    var permissions: List<String> = emptyList()
    private var granted: (List<String>) -> Unit = {}
    private var denied: (List<String>) -> Unit = {}
    private var foreverDenied: (List<String>) -> Unit = {}

    fun permissions(permissions: List<String>): PermissionRequest = apply { this.permissions = permissions }

    fun onGranted(callback: (List<String>) -> Unit): PermissionRequest = apply { granted = callback }

    fun onDenied(callback: (List<String>) -> Unit): PermissionRequest = apply { denied = callback }

    fun onForeverDenied(callback: (List<String>) -> Unit): PermissionRequest = apply { foreverDenied = callback }

    /**
     * Must be called on the main thread. Nothing to ask is granted at once.
     */
    fun request() {
        // These snapshots keep a callback that reconfigures this object from altering the request
        // already pending.
        val requested = permissions.toList()
        val onGranted = granted
        val onDenied = denied
        val onForeverDenied = foreverDenied
        // An empty list never reaches the fragment and is answered as granted at once, on the
        // calling thread.
        if (requested.isEmpty()) {
            onGranted(requested)
            return
        }
        val listener = object : PermissionFragment.PermissionResultListener {
            override fun onPermissionsResult(
                grantedPermissions: List<String>,
                nonGrantedPermissions: List<String>,
                shouldBeRequestedPermissions: List<String>
            ) {
                // The order decides the single answer: forever-denied beats denied, which beats
                // granted.
                when {
                    nonGrantedPermissions.isNotEmpty() -> onForeverDenied(nonGrantedPermissions)
                    shouldBeRequestedPermissions.isNotEmpty() -> onDenied(shouldBeRequestedPermissions)
                    else -> onGranted(grantedPermissions)
                }
            }
        }
        enqueue(listener, requested)
    }

    fun start() = request()

    /**
     * A new fragment gets the request before it is added, since on resume with an empty queue it
     * removes itself; one on its way out is not reused, as its queue would never run.
     */
    private fun enqueue(listener: PermissionFragment.PermissionResultListener, requested: List<String>) {
        val fragmentManager = activity.supportFragmentManager
        // The TAG lookup keeps one PermissionFragment per activity across requests.
        val current = (fragmentManager.findFragmentByTag(PermissionFragment.TAG) as? PermissionFragment)
            ?.takeUnless { it.isRemoving }
        if (current != null) {
            current.enqueueRequest(listener, requested)
        } else {
            val fragment = PermissionFragment.create()
            fragment.enqueueRequest(listener, requested)
            // commitAllowingStateLoss lets a request start after onSaveInstanceState, though the
            // add may then be lost on restore.
            fragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss()
        }
    }
}
