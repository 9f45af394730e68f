// Stand-in for MSAL's public client application interfaces.
package com.microsoft.identity.client

import com.microsoft.identity.client.exception.MsalException

interface IPublicClientApplication {
    fun acquireToken(acquireTokenParameters: AcquireTokenParameters)

    interface IMultipleAccountApplicationCreatedListener {
        fun onCreated(application: IMultipleAccountPublicClientApplication)

        fun onError(exception: MsalException)
    }
}

interface IMultipleAccountPublicClientApplication : IPublicClientApplication
