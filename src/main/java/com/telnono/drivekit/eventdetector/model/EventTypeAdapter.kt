package com.telnono.drivekit.eventdetector.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps EventType to and from its exact constant name.
 */
internal object EventTypeAdapter {

    /**
     * Throws for any name that does not exactly match a constant.
     */
    @FromJson
    fun fromJson(name: String): EventType =
            EventType.entries.first { it.name == name }

    @ToJson
    fun toJson(eventType: EventType): String =
            eventType.name
}
