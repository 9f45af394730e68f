// Stand-in for MSAL's PublicClientApplication (the MSAL library and its sign-in service are not
// served here). Creating a client reads and checks the JSON config resource it is given; acquireToken
// checks its parameters against that config and then fails: no sign-in service is reachable here, so
// nobody is signed in. Results come on the main thread, after the call returns, as listener/callback calls.
package com.microsoft.identity.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.microsoft.identity.client.exception.MsalException
import org.json.JSONObject

class PublicClientApplication private constructor(private val authorities: List<String>) :
    IMultipleAccountPublicClientApplication {

    override fun acquireToken(acquireTokenParameters: AcquireTokenParameters) {
        val p = acquireTokenParameters
        val callback = requireNotNull(p.callback) { "acquireToken needs a callback" }
        val problem = when {
            p.activity == null -> "no activity to sign in from"
            p.activity.isFinishing || p.activity.isDestroyed -> "the activity is finishing"
            p.authority == null -> "no authority"
            normalized(p.authority) !in authorities -> "authority ${p.authority} is not in the config's authorities"
            p.scopes.isNullOrEmpty() || p.scopes.any { it.isBlank() } -> "no scopes"
            p.prompt == null -> "no prompt"
            else -> null
        }
        val exception = if (problem != null) {
            MsalException("invalid_parameter", problem)
        } else {
            MsalException("service_unavailable",
                "no sign-in service is reachable here (authority ${p.authority}, scopes ${p.scopes}, prompt ${p.prompt})")
        }
        main.post { callback.onError(exception) }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        private fun normalized(authority: String) = authority.trimEnd('/').lowercase() + "/"

        @JvmStatic
        fun createMultipleAccountPublicClientApplication(
            context: Context,
            configFileResourceId: Int,
            listener: IPublicClientApplication.IMultipleAccountApplicationCreatedListener,
        ) {
            val created = try {
                val config = context.resources.openRawResource(configFileResourceId)
                    .bufferedReader().use { JSONObject(it.readText()) }
                require(config.optString("client_id").isNotBlank()) { "no client_id" }
                require(config.optString("redirect_uri").isNotBlank()) { "no redirect_uri" }
                require(config.optString("account_mode", "MULTIPLE") == "MULTIPLE") { "account_mode is not MULTIPLE" }
                val list = config.getJSONArray("authorities")
                require(list.length() > 0) { "no authorities" }
                PublicClientApplication(List(list.length()) {
                    normalized(list.getJSONObject(it).getString("authority_url"))
                })
            } catch (e: Exception) {
                MsalException("invalid_configuration", "config resource $configFileResourceId: ${e.message}")
            }
            main.post {
                if (created is PublicClientApplication) listener.onCreated(created)
                else listener.onError(created as MsalException)
            }
        }
    }
}
