package com.telnono.drivekit.network.implementation.ngp.model.response

/**
 * Device credentials issued for a registration code, with the URL to authorize them at.
 */
data class NgpRegistrationResponse(
    val username: String,
    val password: String,
    val deviceId: String,
    val url: String?,
    val tenantId: String?,
)
