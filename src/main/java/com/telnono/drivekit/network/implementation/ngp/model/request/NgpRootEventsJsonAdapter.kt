/*
 * Converts NgpRootEvents to and from JSON by hand. A string adapter handles deviceId and one
 * shared list adapter handles all four event groups. Field names are matched by index against a
 * fixed option table. Reading gathers the values into locals and builds the object only after the
 * closing brace. Writing puts deviceId first, then each non-null group in a fixed order.
 */
package com.telnono.drivekit.network.implementation.ngp.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.telnono.drivekit.network.implementation.ngp.model.NgpStatusAdapter
import com.telnono.drivekit.network.implementation.ngp.model.NgpSubTypeAdapter
import com.telnono.drivekit.network.implementation.ngp.model.NgpTypeAdapter

/**
 * The events themselves are read and written reflectively, so the given [Moshi] doesn't need to
 * know Kotlin classes.
 */
class NgpRootEventsJsonAdapter(moshi: Moshi) : JsonAdapter<NgpRootEvents>() {

    /**
     * The order here must match the when branches in fromJson, since selectName returns the
     * position of the matched name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "deviceId", // 0
        "activations", // 1
        "alarms", // 2
        "trips", // 3
        "events", // 4
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java)

    /**
     * The three type adapters are added to a new builder derived from the given Moshi. The
     * reflective Kotlin factory goes last, so it only handles types that nothing else adapts.
     */
    private val eventsAdapter: JsonAdapter<List<NgpEvent>?> = moshi.newBuilder()
        .add(NgpStatusAdapter)
        .add(NgpSubTypeAdapter)
        .add(NgpTypeAdapter)
        .addLast(KotlinJsonAdapterFactory())
        .build()
        .adapter(Types.newParameterizedType(List::class.java, NgpEvent::class.java))

    override fun fromJson(reader: JsonReader): NgpRootEvents? {
        var deviceId: String? = null
        var activations: List<NgpEvent>? = null
        var alarms: List<NgpEvent>? = null
        var trips: List<NgpEvent>? = null
        var events: List<NgpEvent>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A name that is not in the table returns -1 and is skipped along with its value. When
            // a name repeats, its last value wins.
            when (reader.selectName(options)) {
                0 -> deviceId = stringAdapter.fromJson(reader)
                1 -> activations = eventsAdapter.fromJson(reader)
                2 -> alarms = eventsAdapter.fromJson(reader)
                3 -> trips = eventsAdapter.fromJson(reader)
                4 -> events = eventsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Of all the fields, only deviceId is required. The four groups stay null when their names
        // are absent.
        return NgpRootEvents(
            deviceId ?: throw JsonDataException("Required value 'deviceId' missing at ${reader.path}"),
            activations, alarms, trips, events,
        )
    }

    /**
     * Null groups are left out.
     */
    override fun toJson(writer: JsonWriter, value_: NgpRootEvents?) {
        // A null root value is rejected rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        // Only null groups are left out. An empty list is still written, for example "alarms":[].
        listOf(
            "activations" to value_.activations,
            "alarms" to value_.alarms,
            "trips" to value_.trips,
            "events" to value_.events,
        ).forEach { (name, events) ->
            if (events != null) {
                writer.name(name)
                eventsAdapter.toJson(writer, events)
            }
        }
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NgpRootEvents)"
}
