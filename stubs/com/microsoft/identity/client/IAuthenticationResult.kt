// Stand-in for MSAL's sign-in result.
package com.microsoft.identity.client

interface IAuthenticationResult {
    val accessToken: String
}
