/*
 * Converts DroveuError to and from a JSON object with errorCode and message keys. Both keys are
 * matched through a prebuilt options table, and each value is read and written with one shared
 * nullable string adapter.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DroveuErrorJsonAdapter(

    moshi: Moshi
) : JsonAdapter<DroveuError>() {

    override fun fromJson(reader: JsonReader): DroveuError? {
        var code: String? = null
        var messageText: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options (0 errorCode, 1 message), or -1 for
            // any other key. Keys may come in any order, a repeated key keeps its last value, and
            // a missing key leaves its field null.
            when (reader.selectName(options)) {
                0 -> code = this.nullableStringAdapter.fromJson(reader)
                1 -> messageText = this.nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reached only after endObject, so the whole object must be consumed; input that is not a
        // JSON object fails at beginObject.
        return DroveuError(code, messageText)
    }

    private val options: JsonReader.Options = JsonReader.Options.of(
        "errorCode", // 0
        "message", // 1
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "errorCode")

    override fun toJson(writer: JsonWriter, value_: DroveuError?) {
        // A null DroveuError cannot be written here. Otherwise both keys are always written, in
        // the fixed order errorCode then message.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("errorCode")
        this.nullableStringAdapter.toJson(writer, value_.errorCode)
        writer.name("message")
        this.nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    override fun toString(): kotlin.String {
        return "GeneratedJsonAdapter(" +
            "DroveuError" +
            ")"
    }
}
