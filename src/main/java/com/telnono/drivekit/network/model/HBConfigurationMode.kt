/*
 * Heartbeat copy of ConfigurationMode, filled by an internal name-for-name mapping.
 */
package com.telnono.drivekit.network.model

import com.telnono.drivekit.configuration.model.ConfigurationMode

/**
 * Configuration mode as the heartbeat reports it.
 */
enum class HBConfigurationMode {
    SENSOR,
    ASSISTED,
    MULTIDRIVER
}

/**
 * The when is exhaustive, so a new ConfigurationMode constant fails to compile until it is mapped
 * here.
 */
internal fun ConfigurationMode.toHBConfigurationMode(): HBConfigurationMode =
    when (this) {
        ConfigurationMode.SENSOR -> HBConfigurationMode.SENSOR
        ConfigurationMode.ASSISTED -> HBConfigurationMode.ASSISTED
        ConfigurationMode.MULTIDRIVER -> HBConfigurationMode.MULTIDRIVER
    }
