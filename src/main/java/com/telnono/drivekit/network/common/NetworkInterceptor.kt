package com.telnono.drivekit.network.common

import okhttp3.Interceptor

/**
 * An interceptor that can be switched on and off.
 */
interface NetworkInterceptor : Interceptor {
    /**
     * This is mutable, so the interceptor can be toggled after it is added to a client.
     */
    var isEnabled: Boolean
}
