package com.telnono.drivekit.network.implementation.ngp.model.response

/**
 * Answer to an events upload; [id] is the remote id given to a trip that starts with it.
 */
data class NgpSendEventsReponse(
    val id: Long? = null,
)
