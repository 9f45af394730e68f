/*
 * Wraps the user's tags; the whole list may be absent.
 */
package com.telnono.drivekit.network.implementation.ngp.model.response

data class NgpUserTagsResponse(
    val tags: List<NgpUserTagResponse>?,
)
