package com.telnono.drivekit.eventdetector.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps CrashType to and from its exact constant name.
 */
internal object CrashTypeAdapter {

    /**
     * Throws for any name that does not exactly match a constant.
     */
    @FromJson
    fun fromJson(name: String): CrashType =
            CrashType.entries.first { it.name == name }

    @ToJson
    fun toJson(crashType: CrashType): String =
            crashType.name
}
