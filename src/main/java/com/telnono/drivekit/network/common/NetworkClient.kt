package com.telnono.drivekit.network.common

import okhttp3.OkHttpClient

/**
 * The SDK's HTTP client, logging every call.
 */
open class NetworkClient(
    val httpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor(LoggingInterceptor()).build()
)
