/*
 * Reads and writes DroveuTripAddress as a JSON object with label, city and country keys. All three
 * are handled by one shared nullable string adapter.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DroveuTripAddressJsonAdapter(

    moshi: Moshi
) : JsonAdapter<DroveuTripAddress>() {

    override fun fromJson(reader: JsonReader): DroveuTripAddress? {
        var cityName: String? = null
        var countryName: String? = null
        var labelText: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The index follows options (0 label, 1 city, 2 country). Unknown keys are skipped
            // together with their values, missing keys stay null, and a repeated key keeps its
            // last value.
            when (reader.selectName(options)) {
                0 -> labelText = this.nullableStringAdapter.fromJson(reader)
                1 -> cityName = this.nullableStringAdapter.fromJson(reader)
                2 -> countryName = this.nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All three fields are String?, so only this argument order, which matches the
        // constructor's label, city, country, keeps each value in its own field. The local
        // variables are declared in a different order.
        return DroveuTripAddress(labelText, cityName, countryName)
    }

    private val options: JsonReader.Options = JsonReader.Options.of(
        "label", // 0
        "city", // 1
        "country", // 2
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "label")

    override fun toJson(writer: JsonWriter, value_: DroveuTripAddress?) {
        // Null input throws. Otherwise all three keys are written every time, in label, city,
        // country order, and null fields still go through the string adapter rather than being
        // dropped.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("label")
        this.nullableStringAdapter.toJson(writer, value_.label)
        writer.name("city")
        this.nullableStringAdapter.toJson(writer, value_.city)
        writer.name("country")
        this.nullableStringAdapter.toJson(writer, value_.country)
        writer.endObject()
    }

    override fun toString(): kotlin.String {
        return "GeneratedJsonAdapter(" +
            "DroveuTripAddress" +
            ")"
    }
}
