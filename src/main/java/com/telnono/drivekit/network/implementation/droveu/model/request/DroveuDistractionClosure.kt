/*
 * Request body that closes a distraction by giving its end timestamp.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

data class DroveuDistractionClosure(
    val endTimestamp: Long,
)
