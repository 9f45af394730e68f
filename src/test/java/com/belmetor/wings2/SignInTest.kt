/*
 * Checks the msal_manager channel's answers through a Flutter engine. With MainActivity attached,
 * show_login reaches the sign-in library, which fails here and logs the request. Without an
 * activity it answers NO_ACTIVITY. Other methods, and listen and cancel on the stream, answer
 * without logging.
 */
package com.belmetor.wings2

import com.example.wings.Manager.MsalManager
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Messages logged under the MsalManager tag, which show whether a sign-in was attempted.
     */
    private fun msalLog() = ShadowLog.getLogsForTag("MsalManager").map { it.msg }

    @Test
    fun showLoginAsksForTheFirstPolicyFromTheActivity() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!

        assertEquals("success: null", engine.call("msal_manager", "show_login"))
        // The logged failure names the authority, scopes and LOGIN prompt, so this pins which
        // policy and scopes were requested.
        assertEquals(listOf("com.microsoft.identity.client.exception.MsalException: service_unavailable: " +
            "no sign-in service is reachable here (authority " +
            "https://identity-login.example/identity-tenant.example/B2C_1A_SitioPrivado_signin/, " +
            "scopes [https://identity-tenant.example/tasks-api/tasks.read], prompt LOGIN)"), msalLog())
    }

    @Test
    fun showLoginWithoutActivityYetAnswersAnError() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        // A bare engine with only the plugin, so no activity is ever attached.
        engine.plugins.add(MsalManager())

        assertEquals("error NO_ACTIVITY: Interactive login needs an attached activity.", engine.call("msal_manager", "show_login"))
        assertEquals(emptyList<String>(), msalLog())
    }

    @Test
    fun otherMethodsAndTheStream() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!

        assertEquals("not implemented", engine.call("msal_manager", "nope"))
        // init_msal never answers the Dart side, so call() returns its initial "no reply".
        assertEquals("no reply", engine.call("msal_manager", "init_msal"))
        assertEquals("success: null", engine.call("msal_manager_stream", "listen"))
        assertEquals("success: null", engine.call("msal_manager_stream", "cancel"))
        assertEquals(emptyList<String>(), msalLog())
    }
}
