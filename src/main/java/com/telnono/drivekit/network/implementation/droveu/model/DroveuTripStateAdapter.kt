/*
 * Maps DroveuTripState to and from JSON as its exact constant name; a name with no match makes
 * first throw NoSuchElementException.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal object DroveuTripStateAdapter {

    @FromJson
    fun fromJson(name: String): DroveuTripState {
        return DroveuTripState.entries.first { it.name == name }
    }

    @ToJson
    fun toJson(state: DroveuTripState): String {
        return state.name
    }
}
