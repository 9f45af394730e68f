/*
 * Reads and writes a Location as one flat JSON object by hand. fromJson matches each name against
 * options by index. It keeps the three doubles and two longs as nullables and the six optional
 * floats in an array preset to -1. It builds the Location once the object ends and throws when a
 * required value never appeared. toJson writes all eleven fields in the same order as options,
 * including the unknown values as -1.
 */
package com.telnono.drivekit.location.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Moshi adapter for Location, found through its @JsonClass annotation. Unknown names are skipped;
 * latitude, longitude, altitude, systemUptime and timestamp are required, the other fields fall
 * back to -1.
 */
internal class LocationJsonAdapter : JsonAdapter<Location>() {

    /**
     * The order is what fromJson relies on: indexes 0 to 2 are the doubles, 3 to 8 are the floats
     * in constructor order, and 9 and 10 are the longs.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "latitude", "longitude", "altitude", "horizontalAccuracy", "verticalAccuracy", "bearing",
        "bearingAccuracy", "speed", "speedAccuracy", "systemUptime", "timestamp"
    )

    override fun toString(): String = "JsonAdapter(Location)"

    override fun fromJson(reader: JsonReader): Location {
        var latitude: Double? = null
        var longitude: Double? = null
        var altitude: Double? = null
        // Slot i holds option i + 3, so a missing optional field stays -1; for example "speed" is
        // option 7 and lands in floats[4].
        val floats = FloatArray(6) { -1f }
        var systemUptime: Long? = null
        var timestamp: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for an unmatched name without consuming it, so the else branch
            // must skip the name before its value. A name that appears twice keeps its later
            // value.
            when (val index = reader.selectName(options)) {
                0 -> latitude = reader.nextDouble()
                1 -> longitude = reader.nextDouble()
                2 -> altitude = reader.nextDouble()
                in 3..8 -> floats[index - 3] = reader.nextDouble().toFloat()
                9 -> systemUptime = reader.nextLong()
                10 -> timestamp = reader.nextLong()
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Location(
            latitude = latitude ?: throw missing("latitude", reader),
            longitude = longitude ?: throw missing("longitude", reader),
            altitude = altitude ?: throw missing("altitude", reader),
            horizontalAccuracy = floats[0],
            verticalAccuracy = floats[1],
            bearing = floats[2],
            bearingAccuracy = floats[3],
            speed = floats[4],
            speedAccuracy = floats[5],
            systemUptime = systemUptime ?: throw missing("systemUptime", reader),
            timestamp = timestamp ?: throw missing("timestamp", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Location?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("latitude").value(value.latitude)
        writer.name("longitude").value(value.longitude)
        writer.name("altitude").value(value.altitude)
        writer.name("horizontalAccuracy").value(value.horizontalAccuracy)
        writer.name("verticalAccuracy").value(value.verticalAccuracy)
        writer.name("bearing").value(value.bearing)
        writer.name("bearingAccuracy").value(value.bearingAccuracy)
        writer.name("speed").value(value.speed)
        writer.name("speedAccuracy").value(value.speedAccuracy)
        writer.name("systemUptime").value(value.systemUptime)
        writer.name("timestamp").value(value.timestamp)
        writer.endObject()
    }

    private fun missing(name: String, reader: JsonReader) =
        JsonDataException("Required value '$name' missing at ${reader.path}")
}
