/*
 * Four Moshi adapter objects convert NGP enums to and from JSON strings through @FromJson and
 * @ToJson methods. Each read scans the enum's entries for an exact name match, and each write
 * emits the constant's name.
 */
package com.telnono.drivekit.network.implementation.ngp.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * The NGP enums travel by their exact constant names; an unknown name throws
 * NoSuchElementException from first().
 */
internal object NgpStatusAdapter {
    @FromJson
    fun fromJson(name: String): NgpEventType = NgpEventType.entries.first { it.name == name }

    @ToJson
    fun toJson(status: NgpEventType): String = status.name
}

/**
 * For NgpSchema, the constant name is written, not the numeric id returned by getId.
 */
internal object NgpSubTypeAdapter {
    @FromJson
    fun fromJson(name: String): NgpSchema = NgpSchema.entries.first { it.name == name }

    @ToJson
    fun toJson(subType: NgpSchema): String = subType.name
}

internal object NgpTripEndCauseAdapter {
    @FromJson
    fun fromJson(name: String): NgpEventCode = NgpEventCode.entries.first { it.name == name }

    @ToJson
    fun toJson(cause: NgpEventCode): String = cause.name
}

internal object NgpTypeAdapter {
    @FromJson
    fun fromJson(name: String): NgpTripType = NgpTripType.entries.first { it.name == name }

    @ToJson
    fun toJson(type: NgpTripType): String = type.name
}
