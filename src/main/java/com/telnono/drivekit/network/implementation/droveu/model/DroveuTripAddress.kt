/*
 * Carries the label, city and country of a trip address, each of which may be missing.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DroveuTripAddress(
    @Json(name = "label") val label: String?,
    @Json(name = "city") val city: String?,
    @Json(name = "country") val country: String?,
)
