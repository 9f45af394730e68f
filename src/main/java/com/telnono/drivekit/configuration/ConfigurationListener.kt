package com.telnono.drivekit.configuration

import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration

/**
 * Told by the ConfigurationManager when the local or the remote configuration changes; both
 * arguments are copies.
 */
interface ConfigurationListener {

    /**
     * Only sent while the configuration manager is RUNNING; see ConfigurationState.
     */
    fun onConfigurationUpdated(oldConfiguration: Configuration, newConfiguration: Configuration)

    fun onRemoteConfigurationUpdated(oldConfiguration: RemoteConfiguration, newConfiguration: RemoteConfiguration)
}
