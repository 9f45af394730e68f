package com.telnono.drivekit.network.implementation.ngp.model.request

import com.squareup.moshi.Json
import com.telnono.drivekit.network.implementation.ngp.model.NgpSchema
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripType

/**
 * A measurement of an NGP event. Well-known values are positional (their meaning depends on the
 * type, and a null keeps a position empty); other values are named.
 */
class NgpMeasurement(
    @Json(name = "timestamp") val timestamp: Long,
    @Json(name = "type") val tripEventCode: NgpTripType? = null,
    @Json(name = "subType") val eventCode: NgpSchema? = null,
    @Json(name = "values") var wellKnownValues: List<Double?>? = null,
    @Json(name = "extraValues") var values: Map<String, Double>? = null,
    @Json(name = "context") var context: Map<String, String>? = null,
) {

    fun addWellKnownValue(value: Double?) = addWellKnownValues(listOf(value))

    fun addWellKnownValues(values: List<Double?>) {
        // Values are appended even when null, since a null holds its position; an empty list still
        // turns a null field into an empty one.
        wellKnownValues = (wellKnownValues ?: emptyList()) + values
    }

    fun addValue(key: String, value: Number) {
        // Any Number is widened to Double, so a Long beyond 2^53 loses precision.
        values = (values ?: emptyMap()) + (key to value.toDouble())
    }

    fun addContext(key: String, value: String) {
        context = (context ?: emptyMap()) + (key to value)
    }
}
