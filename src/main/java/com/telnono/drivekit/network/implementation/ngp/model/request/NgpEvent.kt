package com.telnono.drivekit.network.implementation.ngp.model.request

import com.squareup.moshi.Json
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventType
import com.telnono.drivekit.network.implementation.ngp.model.NgpSchema
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripType

/**
 * One NGP event: a trip (status), an event within a trip, an activation, a device state or an
 * alarm, with its context, measurements and nested events. Empty parts are left out of the JSON.
 */
class NgpEvent(
    @Json(name = "timestamp") val timestamp: Long,
    @Json(name = "type") val tripEventCode: NgpTripType? = null,
    @Json(name = "subType") val eventCode: NgpSchema? = null,
    @Json(name = "status") var status: NgpEventType? = null,
    @Json(name = "id") val remoteId: Long? = null,
    @Json(name = "context") var context: Map<String, String>? = null,
    @Json(name = "measurements") var measurements: List<NgpMeasurement>? = null,
    @Json(name = "events") var events: List<NgpEvent>? = null,
) {

    /**
     * A key already present takes the new value.
     */
    fun addContext(key: String, value: String) {
        // Each call builds a new map, so a map read from context earlier is not changed by later
        // additions.
        context = (context ?: emptyMap()) + (key to value)
    }

    fun addContext(values: Map<String, String>) {
        // Entries of values win over existing keys; an empty map still turns a null context into
        // an empty one.
        context = (context ?: emptyMap()) + values
    }

    fun addMeasurement(measurement: NgpMeasurement) = addMeasurements(listOf(measurement))

    fun addMeasurements(measurements: List<NgpMeasurement>) {
        // An empty list leaves the field as it is, so a null list never becomes an empty one.
        if (measurements.isNotEmpty()) {
            this.measurements = (this.measurements ?: emptyList()) + measurements
        }
    }

    fun addEvent(event: NgpEvent) = addEvents(listOf(event))

    fun addEvents(events: List<NgpEvent>) {
        if (events.isNotEmpty()) {
            this.events = (this.events ?: emptyList()) + events
        }
    }

    fun hasMeasurements(): Boolean = !measurements.isNullOrEmpty()

    fun hasEvents(): Boolean = !events.isNullOrEmpty()
}
