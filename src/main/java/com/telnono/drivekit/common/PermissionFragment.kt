/*
 * Runs queued runtime permission requests one at a time from a headless Fragment. enqueueRequest
 * only queues; onResume starts the next request when none is in flight. onRequestPermissionsResult
 * sorts each permission into one of three lists for the request's listener. Once the queue is
 * empty and nothing is in flight, the fragment removes itself.
 */
package com.telnono.drivekit.common

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import java.util.concurrent.ConcurrentLinkedQueue

class PermissionFragment : Fragment() {

    /**
     * Requests wait here in arrival order; nothing is launched until the next onResume.
     */
    private val mPendingRequests: ConcurrentLinkedQueue<PermissionHolder?> = ConcurrentLinkedQueue()
    private var mCurrentPermissions: List<String> = ArrayList()
    private var mListener: PermissionResultListener? = null
    /**
     * Set from launch until a result arrives; while true, processNextRequest neither starts
     * another request nor removes the fragment.
     */
    private var mRequestInFlight: Boolean = false

    fun enqueueRequest(listener: PermissionResultListener, permission: List<String>) {
        val permissionHolder = PermissionHolder(permission, listener)
        mPendingRequests.add(permissionHolder)
    }

    private fun processNextRequest() {
        if (!mRequestInFlight) {
            val nextRequestPair = mPendingRequests.poll()
            if (nextRequestPair != null) {
                mRequestInFlight = true
                mListener = nextRequestPair.listener
                // The list is copied, so later changes to the caller's list don't alter the
                // permissions requested.
                mCurrentPermissions = ArrayList(nextRequestPair.permissions)
                launchRequest()
            } else {
                if (!mRequestInFlight) {
                    finishFragment()
                }
            }
        }
    }

    private fun launchRequest() {
        requestPermissions(mCurrentPermissions.toTypedArray(), REQUEST_CODE)
    }

    private fun finishFragment() {
        try {
            val fragmentManager = fragmentManager
            // commitAllowingStateLoss lets removal proceed after state is saved; any error is
            // swallowed, so finishing never throws.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        } catch (ignored: Throwable) {
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A result with another request code or empty arrays skips the listener, but the in-flight
        // flag is still cleared below.
        if (requestCode == REQUEST_CODE && permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            val grantedPermissions: MutableList<String> = ArrayList()
            val shouldBeRequestedPermissions: MutableList<String> = ArrayList()
            val nonGrantedPermissions: MutableList<String> = ArrayList()
            for (i in permissions.indices) {
                val grantResult = grantResults[i]
                val permission = permissions[i]
                // Example: [A, B, C] with results [granted, denied, denied], where only B should
                // show a rationale, gives granted [A], shouldBeRequested [B] and nonGranted [C].
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permission)
                } else if (shouldShowRequestPermissionRationale(permission)) {
                    shouldBeRequestedPermissions.add(permission)
                } else {
                    nonGrantedPermissions.add(permission)
                }
            }
            if (mListener != null) {
                mListener!!.onPermissionsResult(
                    grantedPermissions,
                    nonGrantedPermissions,
                    shouldBeRequestedPermissions
                )
            }
        }
        // Clearing the flag does not start the next queued request; that waits for the next
        // onResume.
        mRequestInFlight = false
    }

    override fun onResume() {
        super.onResume()
        // Each resume either launches the head of the queue or, if the queue is empty, removes
        // this fragment.
        processNextRequest()
    }

    internal data class PermissionHolder(
        val permissions: List<String>,
        val listener: PermissionResultListener
    ) {
    }

    interface PermissionResultListener {
        fun onPermissionsResult(
            grantedPermissions: List<String>,
            nonGrantedPermissions: List<String>,
            shouldBeRequestedPermissions: List<String>
        )
    }

    companion object {
        const val REQUEST_CODE = 23000

        internal const val TAG: String = "DriveKitPermissionFragment"

        fun create(): PermissionFragment {
            return PermissionFragment()
        }
    }
}
