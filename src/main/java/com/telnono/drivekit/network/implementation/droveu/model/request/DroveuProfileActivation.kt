package com.telnono.drivekit.network.implementation.droveu.model.request

/**
 * Activates the user profile of this phone.
 */
data class DroveuProfileActivation(
    val platform: String = "Android",
)
