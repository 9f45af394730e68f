// Stand-in for MSAL's interactive sign-in callback.
package com.microsoft.identity.client

import com.microsoft.identity.client.exception.MsalException

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)

    fun onError(exception: MsalException)

    fun onCancel()
}
