package com.telnono.drivekit.network.implementation.ngp.model.response

/**
 * A tag of the user's account; one of them is the primary tag.
 */
data class NgpUserTagResponse(
    val deviceId: String,
    val primary: Boolean,
)
