package com.telnono.drivekit.configuration

import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration

interface ConfigurationProvider {

    fun getConfigurationManager(): ConfigurationManager

    /**
     * Returns a copy, so callers changing it do not alter the manager's stored configuration.
     */
    fun getConfiguration(): Configuration {
        return getConfigurationManager().getConfiguration().copy()
    }

    fun getRemoteConfiguration(): RemoteConfiguration {
        return getConfigurationManager().getRemoteConfiguration().copy()
    }
}
