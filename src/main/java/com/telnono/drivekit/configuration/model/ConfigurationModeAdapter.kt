/*
 * Converts ConfigurationMode to and from its exact constant name for Moshi; an unknown or
 * differently cased name makes first throw NoSuchElementException.
 */
package com.telnono.drivekit.configuration.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal object ConfigurationModeAdapter {

    @FromJson
    fun fromJson(name: String): ConfigurationMode =
            ConfigurationMode.entries.first { it.name == name }

    @ToJson
    fun toJson(configurationMode: ConfigurationMode): String =
            configurationMode.name
}
