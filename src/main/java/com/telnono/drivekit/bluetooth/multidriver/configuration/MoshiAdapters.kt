package com.telnono.drivekit.bluetooth.multidriver.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Adapter lookups for the hand-written JSON adapters.
 */
internal object MoshiAdapters {

    /**
     * The adapter [moshi] has for [type], without qualifiers; [fieldName] names the property in
     * Moshi's error messages and [call] the lookup in the error raised when no adapter comes back.
     */
    fun <T> adapterOf(moshi: Moshi, type: Class<T>, fieldName: String, call: String): JsonAdapter<T> =
        checkNotNull(moshi.adapter<T>(type, emptySet(), fieldName)) { "$call returned null for $fieldName" }
}
