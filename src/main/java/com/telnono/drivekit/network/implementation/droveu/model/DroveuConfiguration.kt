/*
 * Holds the Droveu server connection settings and keeps them in two SharedPreferences stores taken
 * from the DriveKit Koin scope. App name, server URL, base path, the activation flag and the state
 * go to the plain store. The instance id, saved under the username key, and the password go to the
 * secure store. The companion's load rebuilds an instance from both stores, and save writes the
 * current values back with one synchronous commit per store.
 */
package com.telnono.drivekit.network.implementation.droveu.model

import android.content.SharedPreferences
import androidx.core.content.edit
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.network.model.NetworkConfigurationState
import com.telnono.octokit.extensions.anonymize
import org.koin.core.scope.Scope

/**
 * Fields are mutable so that load, reset and callers can fill them in place. As a data class,
 * equality and copy cover only the seven constructor properties and not username, which only
 * forwards to instanceId.
 */
data class DroveuConfiguration(
    var appName: String? = null,
    var serverUrl: String? = null,
    var basePath: String? = null,
    override var instanceId: String? = null,
    var password: String? = null,
    override var activated: Boolean = false,
    override var state: NetworkConfigurationState = NetworkConfigurationState.UNREGISTERED
) : NetworkConfiguration,
    ScopedKoinComponent {

    /**
     * getDriveKitScope is called on every access rather than cached, so each save resolves the
     * scope anew.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    // The instance id is stored as the username
    var username: String?
        get() = instanceId
        set(value) {
            // Writing username overwrites instanceId, so the two never hold different values.
            instanceId = value
        }

    /**
     * Leaves the object in exactly the state that isEmpty checks for; nothing is written to
     * storage until save is called.
     */
    fun reset() {
        appName = null
        serverUrl = null
        basePath = null
        instanceId = null
        password = null
        activated = false
        state = NetworkConfigurationState.UNREGISTERED
    }

    fun save() {
        // This branch only picks the log message; the same writes below run in both cases.
        if (!isEmpty) {
            Log.v(
                "Saving network configuration to storage: $this",
                tag = LogTag.NETWORK
            )
        } else {
            Log.v(
                "Removing network configuration from storage",
                tag = LogTag.NETWORK
            )
        }
        // Passing null to putString removes that key, so saving an empty configuration clears the
        // string keys. activated and state are still written, as false and the UNREGISTERED raw
        // value. commit = true makes each edit block synchronous, and the plain store is written
        // before the secure one.
        scope.get<SharedPreferences>(qualifier = DriveKitDependencies.getPlainQualifier()).edit(commit = true) {
            putString(APP_NAME, appName)
            putString(SERVER_URL, serverUrl)
            putString(BASE_PATH, basePath)
            putBoolean(ACTIVATED, activated)
            putInt(STATE, state.rawValue)
        }
        scope.get<SharedPreferences>(qualifier = DriveKitDependencies.getSecureQualifier()).edit(commit = true) {
            // Stored under the USERNAME key, which load reads back into instanceId.
            putString(USERNAME, instanceId)
            putString(PASSWORD, password)
        }
    }

    /**
     * Blank strings count as empty. For example, serverUrl = "  " with every other field at its
     * default still gives true.
     */
    override val isEmpty: Boolean get() {
        return appName.isNullOrBlank()
            && serverUrl.isNullOrBlank()
            && basePath.isNullOrBlank()
            && instanceId.isNullOrBlank()
            && password.isNullOrBlank()
            && !activated
            && state == NetworkConfigurationState.UNREGISTERED
    }

    /**
     * Used by the save log. Username and password go through anonymize before printing, and a null
     * value prints as null.
     */
    override fun toString(): String {
        return "" +
                "DroveuConfiguration(" +
                "appName=$appName, " +
                "serverUrl=$serverUrl, " +
                "basePath=$basePath, " +
                "username=${instanceId?.anonymize("*", 2, 2)}, " +
                "password=${password?.anonymize("*", 2, 2)}, " +
                "activated=$activated, " +
                "state=$state" +
                ")"
    }

    /**
     * Unlike toString, prints the instance id and password as stored and leaves out activated and
     * state.
     */
    fun describe(): String {
        return "" +
                "appName=$appName, " +
                "serverUrl=$serverUrl, " +
                "basePath=$basePath, " +
                "username=$instanceId, " +
                "password=$password"
    }

    companion object : ScopedKoinComponent {

        /**
         * save and load share these keys; changing one leaves values already stored under the old
         * key unread.
         */
        const val APP_NAME: String = "droveu.appName"
        const val SERVER_URL: String = "droveu.serverUrl"
        const val BASE_PATH: String = "droveu.basePath"
        const val USERNAME: String = "droveu.username"
        const val PASSWORD: String = "droveu.password"
        const val ACTIVATED: String = "droveu.activated"
        const val STATE: String = "droveu.state"

        override val scope: Scope
            get() = DriveKitDependencies.getDriveKitScope()

        /**
         * Missing keys fall back to the values of a fresh instance, so empty stores yield a
         * configuration for which isEmpty is true. The stored state int goes through
         * NetworkConfigurationState.from, and the UNREGISTERED raw value is the default when the
         * key is absent.
         */
        fun load(): DroveuConfiguration {
            val prefs: SharedPreferences = scope.get(qualifier = DriveKitDependencies.PLAIN_QUALIFIER)
            var loadedConfiguration = DroveuConfiguration()
            loadedConfiguration.appName = prefs.getString(APP_NAME, loadedConfiguration.appName)
            loadedConfiguration.serverUrl = prefs.getString(SERVER_URL, loadedConfiguration.serverUrl)
            loadedConfiguration.basePath = prefs.getString(BASE_PATH, loadedConfiguration.basePath)
            loadedConfiguration.activated = prefs.getBoolean(ACTIVATED, loadedConfiguration.activated)
            loadedConfiguration.state = NetworkConfigurationState.from(prefs.getInt(STATE, NetworkConfigurationState.UNREGISTERED.rawValue))
            val secPrefs: SharedPreferences = scope.get(qualifier = DriveKitDependencies.SECURE_QUALIFIER)
            loadedConfiguration.instanceId = secPrefs.getString(USERNAME, loadedConfiguration.instanceId)
            loadedConfiguration.password = secPrefs.getString(PASSWORD, loadedConfiguration.password)
            return loadedConfiguration
        }
    }
}
