/*
 * Bridges Flutter to MSAL for an interactive Azure AD B2C sign-in. Attaching to the engine saves
 * the application context and opens a method channel and an event channel. The activity callbacks
 * keep track of the current activity. A "show_login" call needs that activity: it builds a
 * multiple-account MSAL application from a raw config resource, then starts interactive token
 * acquisition against the first configured policy. The Dart call completes as soon as the
 * application object exists. Its success therefore means the sign-in screen was launched, not that
 * a token was obtained.
 */
package com.example.wings.Manager

import android.app.Activity
import android.content.Context
import android.util.Log

import com.belmetor.wings2.R
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MsalManager : FlutterPlugin, MethodCallHandler , EventChannel.StreamHandler , ActivityAware {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Carries the "msal_manager_stream" channel. This class is its stream handler.
     */
    private lateinit var eventChannel : EventChannel
    /**
     * Set by onListen and cleared by onCancel. It is null whenever Dart has no listener.
     */
    private var eventSink : EventChannel.EventSink? = null
    /**
     * Set on attach and reattach, and set to null on both kinds of detach. showLogin refuses to
     * run while it is null.
     */
    private var activity: Activity? = null
    /**
     * Replaced by each successful application creation in showLogin. It is null until the first
     * one succeeds.
     */
    var mMultipleAccountApp: IMultipleAccountPublicClientApplication? = null // The MSAL Application Object
    /**
     * Set in onAttachedToEngine before the method handler is registered. Because of that order,
     * the context!! in showLogin has a value by the time a call can arrive.
     */
    private var context : Context? = null

    /**
     * Each acquireToken gets a new callback. The outcome stays on the native side: errors and
     * cancellation are only logged under the tag MsalManager, because the Dart result has already
     * been answered.
     */
    private fun getAuthInteractiveCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                /* Successfully got a token */
                authenticationResult.accessToken
            }

            override fun onError(exception: MsalException) {
                /* Failed to acquireToken */
                Log.d("MsalManager",exception.toString())
            }

            override fun onCancel() {
                /* User canceled the authentication */
                Log.d("MsalManager","User cancelled login.")
            }
        }
    }

    /**
     * The handlers are registered last, after both channels exist, so no Dart message can reach a
     * channel that is only half set up.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.getApplicationContext();
        channel = MethodChannel(binding.getBinaryMessenger(),"msal_manager")
        eventChannel = EventChannel(binding.getBinaryMessenger(), "msal_manager_stream")
        channel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Clears only the method handler, so calls on "msal_manager" stop reaching this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Routes on the exact method name. Any name other than the two listed gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "init_msal"){
            initMsal(result,call)
        }else if(call.method == "show_login"){
            this.showLogin(result, call)
        }else {
            result.notImplemented()
        }
    }

    private fun showLogin(result: Result, call: MethodCall) {

        // Interactive login needs an activity; without one this returns an error to the Dart call.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Interactive login needs an attached activity.", null)
            return
        }

        // Creation is asynchronous and happens again on every show_login call. The Dart result is
        // answered later from one of the two listener methods, never on this path.
        PublicClientApplication.createMultipleAccountPublicClientApplication(context!!, R.raw.msal_config,
            object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    mMultipleAccountApp = application
                    // Token acquisition is started before success is sent, so Dart learns that the
                    // flow launched, not whether sign-in succeeded.
                    loadAccounts(application)
                    result.success(null)
                }
                override fun onError(exception: MsalException) {
                    exception.printStackTrace()
                    Log.d("MsalManager",exception.toString())
                    // Sends Dart the error code MSAL_INIT_FAILED, with the exception message as
                    // the detail.
                    result.error("MSAL_INIT_FAILED", exception.message, null)
                }
            })
    }

    /**
     * The parameter has the same name as the field and hides it inside this method. The authority
     * is the B2C host, the tenant name and the policy joined as path segments with a trailing
     * slash.
     */
    private fun loadAccounts(mMultipleAccountApp: IMultipleAccountPublicClientApplication) {
        // first() throws NoSuchElementException on an empty array. Policies holds exactly one
        // entry.
        val policy = B2CConfiguration.Policies.first()
        val scopes = listOf("https://identity-tenant.example/tasks-api/tasks.read")


        // Prompt.LOGIN makes the user enter credentials even when a session already exists. The
        // result arrives in getAuthInteractiveCallback.
        mMultipleAccountApp.acquireToken(AcquireTokenParameters.Builder()
            .startAuthorizationFromActivity(activity)
            .fromAuthority(B2CConfiguration.getAuthorityFromPolicyName(policy))
            .withScopes(scopes)
            .withPrompt(Prompt.LOGIN)
            .withCallback(getAuthInteractiveCallback())
            .build())
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    /**
     * After a configuration change the new activity replaces the old one, so login works again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    private fun initMsal(result: Result, call: MethodCall) {

    }

    /**
     * Once the stream is cancelled, the sink is dropped so nothing is sent to a listener that is
     * gone.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    /**
     * Between this call and the reattach, showLogin returns NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    /**
     * Stores the sink that Dart provides when it starts listening on the event channel.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }
}
