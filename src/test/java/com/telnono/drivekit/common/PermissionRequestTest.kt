/*
 * Tests PermissionRequest on a Robolectric FragmentActivity. `request` builds a request whose
 * callbacks append "granted", "denied" or "forever denied" lines to `answers`, sends it, and idles
 * the main looper. `answer` then plays the system dialog: it takes the pending activity-for-result
 * and returns grant codes for the last requested permissions. The tests cover a plain grant, how
 * the rationale flag tells denied from forever denied, and a second request held back until the
 * first is answered and the activity resumes again.
 */
package com.telnono.drivekit.common

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {
    /**
     * setup() takes the activity through create, start and resume before any request is made.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val answers = mutableListOf<String>()

    /**
     * Idling the looper lets the posted request work run, so the dialog intent has started before
     * answer looks for it.
     */
    private fun request(vararg permissions: String) = PermissionRequest(activity).permissions(permissions.toList())
        .onGranted { answers += "granted $it" }
        .onDenied { answers += "denied $it" }
        .onForeverDenied { answers += "forever denied $it" }
        .also { it.request(); shadowOf(Looper.getMainLooper()).idle() }

    // The system permission dialog's answer
    private fun answer(vararg grants: Int) {
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        // Grant codes pair by position with the permissions last requested, so their count and
        // order must match those of request.
        val result = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).lastRequestedPermission.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants)
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun requestIsAskedThroughTheFragmentAndAnswered() {
        request(ACCESS_FINE_LOCATION)

        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answer(PERMISSION_GRANTED)
        assertEquals(listOf("granted [$ACCESS_FINE_LOCATION]"), answers)
    }

    @Test
    fun refusalIsDeniedWhileTheSystemMayAskAgainElseForeverDenied() {
        // Only location has a rationale to show, so refusing it gives "denied" while refusing
        // activity recognition gives "forever denied".
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        request(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)
        answer(PERMISSION_DENIED, PERMISSION_GRANTED)
        // A pause and resume comes first, because a request is held until the next resume.
        controller.pause().resume().postResume()
        request(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)
        answer(PERMISSION_DENIED, PERMISSION_DENIED)

        assertEquals(listOf("denied [$ACCESS_FINE_LOCATION]", "forever denied [$ACTIVITY_RECOGNITION]"), answers)
    }

    @Test
    fun aSecondRequestWaitsForTheFirstAnswerAndTheNextResume() {
        // The second request is made while the first is still waiting for its answer.
        request(ACCESS_FINE_LOCATION)
        request(ACTIVITY_RECOGNITION)
        answer(PERMISSION_GRANTED)
        // Still only location, so the second request has not reached the system yet.
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        controller.pause().resume().postResume()
        answer(PERMISSION_GRANTED)
        assertEquals(listOf("granted [$ACCESS_FINE_LOCATION]", "granted [$ACTIVITY_RECOGNITION]"), answers)
    }
}
