/*
 * Holds the local and remote configuration behind one reentrant lock. Both start from stored
 * values. Setters replace a value only when it differs, persist it and, after the first local
 * configuration has been set, log the change. Listeners get copies of the old and new values only
 * while the state is RUNNING. start and stop switch that state.
 */
package com.telnono.drivekit.configuration.implementation

import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationState
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.observers.SubscriptionsBag
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

internal class ConfigurationManagerImpl : ConfigurationManager {
    /**
     * False until the first setConfiguration. Until then, replacements neither log nor notify, and
     * the incoming configuration is taken whole.
     */
    private var hasConfiguration = false
    /**
     * Reentrant, because public methods holding it call getState, getConfiguration and setState,
     * which lock it again.
     */
    private val lock: Lock = ReentrantLock()
    /**
     * Signalled by start and stop each time the state actually changes.
     */
    private val stateCondition: Condition = this.lock.newCondition()
    override val listeners = SubscriptionsBag<ConfigurationListener>()
    private var remoteConfiguration = RemoteConfiguration()
    private var configuration = Configuration()
    /**
     * Starts IDLE, so no listener is notified before start is called.
     */
    private var state: ConfigurationState = ConfigurationState.IDLE

    /**
     * Starts from what was stored last. The restored local configuration doesn't count as a first
     * setConfiguration: the app's first one replaces it whole, without notice.
     */
    init {
        // If either exception is thrown, it is logged and the default Configuration stays in
        // place.
        try {
            Configuration.getStoredConfiguration(DriveKitDependencies.getDriveKitScope().get())
                ?.let { this.configuration = it }
        } catch (e: JsonDataException) {
            Log.e("Stored configuration unreadable", throwable = e, tag = LogTag.CONFIGURATION)
        } catch (e: IOException) {
            Log.e("Stored configuration unreadable", throwable = e, tag = LogTag.CONFIGURATION)
        }
        // The remote configuration is loaded whether or not the local one could be restored.
        this.remoteConfiguration = RemoteConfiguration.load()
    }

    /**
     * The swap always happens. Logging and notifying need hasConfiguration, and notifying also
     * needs RUNNING. Listeners run while the lock is held.
     */
    private fun replaceConfiguration(value: Configuration) {
        this.lock.lock()
        try {
            val previous = this.configuration
            this.configuration = value
            if (this.hasConfiguration) {
                Log.i(
                    "Configuration changed",
                    "Configuration changed: $value",
                    tag = LogTag.CONFIGURATION,
                )
                if (this.getState() == ConfigurationState.RUNNING)
                    this.notifyConfigurationChanged(previous, value)
            }
        } finally {
            this.lock.unlock()
        }
    }

    private fun notifyConfigurationChanged(
        previous: Configuration,
        current: Configuration
    ) {
        // All listeners share these two copies, so none of them can change the stored instances.
        val previousCopy = previous.copy()
        val currentCopy = current.copy()
        this.listeners.forEachListener {
            it.onConfigurationUpdated(previousCopy, currentCopy)
        }
    }

    private fun replaceRemoteConfiguration(value: RemoteConfiguration) {
        this.lock.lock()
        try {
            val previous = this.remoteConfiguration
            this.remoteConfiguration = value
            if (this.hasConfiguration) {
                Log.i(
                    "Remote configuration changed",
                    "Remote configuration changed: $value",
                    tag = LogTag.CONFIGURATION,
                )
                if (this.getState() == ConfigurationState.RUNNING)
                    this.notifyRemoteConfigurationChanged(previous, value)
            }
        } finally {
            this.lock.unlock()
        }
    }

    private fun notifyRemoteConfigurationChanged(
        previous: RemoteConfiguration,
        current: RemoteConfiguration
    ) {
        val previousCopy = previous.copy()
        val currentCopy = current.copy()
        this.listeners.forEachListener {
            it.onRemoteConfigurationUpdated(previousCopy, currentCopy)
        }
    }

    override fun start() {
        this.lock.lock()
        try {
            if (this.getState() == ConfigurationState.RUNNING) {
                Log.v(
                    "Not starting configuration manager because it's already started",
                    tag = LogTag.CONFIGURATION,
                    target = LogTarget.CONSOLE,
                )
            } else {
                Log.i(
                    "Starting configuration manager",
                    tag = LogTag.CONFIGURATION,
                )
                this.setState(ConfigurationState.RUNNING)
                this.stateCondition.signalAll()
            }
        } finally {
            this.lock.unlock()
        }
    }

    private fun setState(value: ConfigurationState) {
        this.lock.lock()
        try {
            this.state = value
        } finally {
            this.lock.unlock()
        }
    }

    override fun setRemoteConfiguration(
        newConfiguration: RemoteConfiguration
    ) {
        this.lock.lock()
        try {
            // An equal value is neither replaced, saved nor reported.
            if (this.getRemoteConfiguration() != newConfiguration) {
                this.replaceRemoteConfiguration(newConfiguration)
                // Saves the value just installed, after listeners have been told.
                this.getRemoteConfiguration().save()
            }
        } finally {
            this.lock.unlock()
        }
    }

    override fun setConfiguration(newConfiguration: Configuration) {
        this.lock.lock()
        try {
            // The first call always goes through, even if the value equals the restored
            // configuration.
            if (
                !this.hasConfiguration
                || this.getConfiguration() != newConfiguration
            ) {
                if (this.hasConfiguration) {
                    // Once a configuration exists, environment and migrationType always come from
                    // the current one, and they are written into the caller's object. Example:
                    // stored env X, incoming env Y and otherwise equal; after the overwrite both
                    // are equal, so the call returns without storing.
                    newConfiguration.environment =
                        this.getConfiguration().environment
                    newConfiguration.migrationType =
                        this.getConfiguration().migrationType
                    if (newConfiguration == this.getConfiguration()) {
                        // Returning inside try still runs the finally block, so the lock is
                        // released.
                        return
                    }
                }

                this.replaceConfiguration(newConfiguration)
                this.getConfiguration().storeToSharedPrefs()
                // Set after the replacement, so the first call neither logs nor notifies.
                this.hasConfiguration = true
            }
        } finally {
            this.lock.unlock()
        }
    }

    override fun stop() {
        this.lock.lock()
        try {
            // Stopping when already IDLE only logs to the console; state and waiters are
            // untouched.
            if (this.getState() == ConfigurationState.IDLE) {
                Log.v(
                    "Not stopping configuration manager because it's not running",
                    tag = LogTag.CONFIGURATION,
                    target = LogTarget.CONSOLE,
                )
            } else {
                Log.i(
                    "Stopping configuration manager",
                    tag = LogTag.CONFIGURATION,
                )
                this.setState(ConfigurationState.IDLE)
                this.stateCondition.signalAll()
            }
        } finally {
            this.lock.unlock()
        }
    }

    /**
     * Returns the live instance, not a copy; ConfigurationProvider is what hands out copies.
     */
    override fun getConfiguration(): Configuration {
        this.lock.lock()
        return try {
            this.configuration
        } finally {
            this.lock.unlock()
        }
    }

    override fun getRemoteConfiguration(): RemoteConfiguration {
        this.lock.lock()
        return try {
            this.remoteConfiguration
        } finally {
            this.lock.unlock()
        }
    }

    override fun getState(): ConfigurationState {
        this.lock.lock()
        return try {
            this.state
        } finally {
            this.lock.unlock()
        }
    }
}
