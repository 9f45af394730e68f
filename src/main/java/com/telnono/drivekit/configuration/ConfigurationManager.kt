/*
 * Declares a configuration service with a start/stop lifecycle and a readable state. It gives read
 * and write access to a local and a remote configuration and takes ConfigurationListener
 * subscribers.
 */
package com.telnono.drivekit.configuration

import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.octokit.observers.ListenedBy

interface ConfigurationManager : ListenedBy<ConfigurationListener> {

    fun start()

    fun stop()

    fun getState(): ConfigurationState

    fun getConfiguration(): Configuration

    fun getRemoteConfiguration(): RemoteConfiguration

    fun setConfiguration(configuration: Configuration)

    fun setRemoteConfiguration(remoteConfiguration: RemoteConfiguration)
}

/**
 * Returns the manager's own instance, not a copy.
 */
val ConfigurationManager.configuration: Configuration get() = getConfiguration()
