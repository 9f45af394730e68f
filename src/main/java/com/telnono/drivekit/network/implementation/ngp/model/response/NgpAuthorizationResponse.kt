package com.telnono.drivekit.network.implementation.ngp.model.response

/**
 * An access token (a JWT) and, when the backend names one, the base URL to use it at.
 */
data class NgpAuthorizationResponse(
    val token: String,
    val endpoint: String?,
)
