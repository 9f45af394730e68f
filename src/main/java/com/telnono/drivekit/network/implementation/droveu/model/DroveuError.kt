/*
 * Carries the error code and message of a Droveu error response; either may be missing.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DroveuError(
    @Json(name = "errorCode") val errorCode: String?,
    @Json(name = "message") val message: String?
)
