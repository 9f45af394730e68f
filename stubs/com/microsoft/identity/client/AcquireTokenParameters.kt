// Stand-in for MSAL's parameters of an interactive sign-in.
package com.microsoft.identity.client

import android.app.Activity

class AcquireTokenParameters private constructor(
    val activity: Activity?,
    val authority: String?,
    val scopes: List<String>?,
    val prompt: Prompt?,
    val callback: AuthenticationCallback?,
) {
    class Builder {
        private var activity: Activity? = null
        private var authority: String? = null
        private var scopes: List<String>? = null
        private var prompt: Prompt? = null
        private var callback: AuthenticationCallback? = null

        fun startAuthorizationFromActivity(activity: Activity?) = apply { this.activity = activity }

        fun fromAuthority(authority: String?) = apply { this.authority = authority }

        fun withScopes(scopes: List<String>?) = apply { this.scopes = scopes }

        fun withPrompt(prompt: Prompt?) = apply { this.prompt = prompt }

        fun withCallback(callback: AuthenticationCallback?) = apply { this.callback = callback }

        fun build() = AcquireTokenParameters(activity, authority, scopes, prompt, callback)
    }
}
