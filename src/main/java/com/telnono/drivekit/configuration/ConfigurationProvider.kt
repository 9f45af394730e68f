/*
 * Gives implementers configuration access through a supplied manager. Each read returns a fresh
 * copy, so setting its properties leaves the manager's instance unchanged.
 */
package com.telnono.drivekit.configuration

import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration

interface ConfigurationProvider {

    val configurationManager: ConfigurationManager

    val configuration: Configuration get() {
        return configurationManager.getConfiguration().copy()
    }

    val remoteConfiguration: RemoteConfiguration get() {
        return configurationManager.getRemoteConfiguration().copy()
    }
}
