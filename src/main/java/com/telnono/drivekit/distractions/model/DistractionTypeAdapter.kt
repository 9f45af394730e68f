package com.telnono.drivekit.distractions.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps DistractionType to and from its exact constant name.
 */
internal object DistractionTypeAdapter {

    /**
     * Throws NoSuchElementException for an unknown or differently cased name; there is no fallback
     * value.
     */
    @FromJson
    fun fromJson(name: String): DistractionType =
            DistractionType.entries.first { it.name == name }

    @ToJson
    fun toJson(distractionType: DistractionType): String =
            distractionType.name
}
