package com.telnono.drivekit.network.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps Environment to and from its exact constant name.
 */
internal object EnvironmentAdapter {

    /**
     * Match is case-sensitive; an unknown name throws NoSuchElementException from first().
     */
    @FromJson
    fun fromJson(name: String): Environment = Environment.entries.first { it.name == name }

    /**
     * Writes exactly the name fromJson expects, so a value round-trips unchanged.
     */
    @ToJson
    fun toJson(environment: Environment): String = environment.name
}
