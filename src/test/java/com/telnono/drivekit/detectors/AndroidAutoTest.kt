/*
 * Tests AndroidAutoImpl by sending car-mode broadcasts through Robolectric. `service` registers
 * the implementation in the DriveKit scope and subscribes a listener that records connect and
 * disconnect events inline. Each broadcast is followed by idling the main looper, so receivers
 * have run before the asserts.
 */
package com.telnono.drivekit.detectors

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.telnono.drivekit.androidauto.AndroidAutoListener
import com.telnono.drivekit.androidauto.AndroidAutoService
import com.telnono.drivekit.androidauto.implementation.AndroidAutoImpl
import com.telnono.drivekit.di.DriveKitDependencies
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest : DetectorTestBase() {

    private val context = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()

    private fun service(): AndroidAutoService {
        // Adds the implementation beside the base's configuration manager in the DriveKit scope.
        provide { scoped<AndroidAutoService> { AndroidAutoImpl() } }
        return DriveKitDependencies.scope().get<AndroidAutoService>().apply {
            subscribe(object : AndroidAutoListener {
                override fun onCarConnected() { heard.add("connected") }
                override fun onCarDisconnected() { heard.add("disconnected") }
            }, direct)
        }
    }

    private fun send(action: String) {
        context.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun carModeEnteredAndLeftIsReportedAsConnectAndDisconnect() {
        service().start()
        send(UiModeManager.ACTION_ENTER_CAR_MODE)
        send(UiModeManager.ACTION_EXIT_CAR_MODE)
        assertEquals(listOf("connected", "disconnected"), heard)
    }

    @Test
    fun aCarAlreadyConnectedAtStartCountsOnceAndNothingIsHeardAfterStop() {
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).enableCarMode(0)
        val service = service()
        service.start()
        send(UiModeManager.ACTION_ENTER_CAR_MODE)
        service.stop()
        send(UiModeManager.ACTION_EXIT_CAR_MODE)
        assertEquals(listOf("connected"), heard)
    }
}
