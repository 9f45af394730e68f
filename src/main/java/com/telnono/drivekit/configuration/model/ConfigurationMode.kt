/*
 * Lists the three modes held by Configuration's mode property.
 */
package com.telnono.drivekit.configuration.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class ConfigurationMode {
    SENSOR,
    ASSISTED,
    MULTIDRIVER
}
