package com.example.wings.Manager

// Constants for Azure AD B2C tenant and policies
object B2CConfiguration {

    // This is the name of the B2C tenant which is used to configure the url where your app can sign in.
    const val tenantName = "identity-tenant.example"

    // Host name of the B2C login endpoint.
    const val azureAdB2CHostName = "identity-login.example"

    // These are the policies used to sign in.
    val Policies = arrayOf("B2C_1A_SitioPrivado_signin")

    fun getAuthorityFromPolicyName(policyName: String): String {
        return "https://$azureAdB2CHostName/$tenantName/$policyName/"
    }
}
