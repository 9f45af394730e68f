package com.telnono.drivekit.network.implementation.ngp.model.response

/**
 * A command waiting for the device: its operation id, what to do, and its parameters.
 */
data class NgpCommandResponse(
    val id: String,
    val name: String,
    val parameters: Map<String, String>? = null,
)
