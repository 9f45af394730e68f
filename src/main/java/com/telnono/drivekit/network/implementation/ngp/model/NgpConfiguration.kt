/*
 * Holds the network connection's endpoints, identity values and credentials in one mutable data
 * class. It writes them to two SharedPreferences stores resolved from the dependency scope and
 * reads them back from the same stores. Callers change fields directly or through the update
 * methods, and nothing is written until save() or persist() runs. The companion's load() rebuilds
 * an instance from the same keys, so each field's store and key must match in save() and load().
 */
package com.telnono.drivekit.network.implementation.ngp.model

import android.content.SharedPreferences
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.model.NetworkConfiguration
import com.telnono.drivekit.network.model.NetworkConfigurationState
import com.telnono.octokit.extensions.anonymize
import com.telnono.octokit.extensions.prefix
import com.telnono.octokit.extensions.suffix
import org.koin.core.scope.Scope

/**
 * Data class equality, hashCode and copy cover all twelve constructor properties, credentials and
 * state included.
 */
internal data class NgpConfiguration(
    var authorizationUrl: String? = null,
    var registrationUrl: String? = null,
    var registrationCode: String? = null,
    override var instanceId: String? = null,
    var baseUrl: String? = null,
    var deviceId: String? = null,
    var tenantId: String? = null,
    var username: String? = null,
    var password: String? = null,
    var token: String? = null,
    override var activated: Boolean = false,
    override var state: NetworkConfigurationState = NetworkConfigurationState.UNREGISTERED,
) : NetworkConfiguration, ScopedKoinComponent {

    /**
     * Resolved again on every access, so save() uses whatever the DriveKit scope is at call time.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * True only when every string field is null or blank, state is UNREGISTERED and activated is
     * false. For example, a config whose only value is a username of "  " still counts as empty.
     */
    override val isEmpty: Boolean
        get() = authorizationUrl.isNullOrBlank() &&
                registrationUrl.isNullOrBlank() &&
                registrationCode.isNullOrBlank() &&
                instanceId.isNullOrBlank() &&
                baseUrl.isNullOrBlank() &&
                deviceId.isNullOrBlank() &&
                tenantId.isNullOrBlank() &&
                username.isNullOrBlank() &&
                password.isNullOrBlank() &&
                token.isNullOrBlank() &&
                state == NetworkConfigurationState.UNREGISTERED &&
                activated.not()

    /**
     * Names of the fields an authorization needs that are blank.
     */
    val missingFields: List<String>
        get() = listOf(
            "authorizationUrl" to authorizationUrl,
            "username" to username,
            "password" to password,
            "deviceId" to deviceId,
        ).filter { it.second.isNullOrBlank() }.map { it.first }

    /**
     * Changes memory only; call save() to keep the new URL.
     */
    fun updateBaseUrl(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    /**
     * Storing a token also marks the config AUTHORIZED. Like the other setters, it does not write
     * to storage.
     */
    fun updateToken(token: String) {
        this.token = token
        state = NetworkConfigurationState.AUTHORIZED
    }

    /**
     * Same as save().
     */
    fun persist() = save()

    /**
     * Unlike toString(), prints these four values as stored, with no masking.
     */
    fun describeUrls(): String =
        "authorizationUrl=$authorizationUrl, registrationUrl=$registrationUrl, registrationCode=$registrationCode, instanceId=$instanceId"

    /**
     * Writes every field whether empty or not. Android treats putString with null as a remove, so
     * saving after clear() deletes the string keys. activated and state are still written as false
     * and UNREGISTERED's raw value.
     */
    internal fun save() {
        if (isEmpty.not()) {
            Log.v("Saving network configuration to storage: $this", tag = LogTag.NETWORK)
        } else {
            Log.v("Removing network configuration from storage", tag = LogTag.NETWORK)
        }

        // Non-sensitive values go to the plain preferences, credentials to the secure ones
        val plainPrefs:SharedPreferences = scope.get(DriveKitDependencies.PLAIN_QUALIFIER)
        // commit() writes synchronously on the calling thread, so the plain store is written
        // before the secure one starts.
        plainPrefs.edit().apply {
            putString(AUTHORIZATION_URL_KEY, authorizationUrl)
            putString(REGISTRATION_URL_KEY, registrationUrl)
            putBoolean(ACTIVATED_KEY, activated)
            putString(BASE_URL_KEY, baseUrl)
            putInt(STATE_KEY, state.rawValue)
        }.commit()

        // The secure store takes the registration code, identity values and all credentials.
        // load() must read these same keys from this same store.
        val securePrefs:SharedPreferences = scope.get(DriveKitDependencies.SECURE_QUALIFIER)
        securePrefs.edit().apply {
            putString(REGISTRATION_CODE_KEY, registrationCode)
            putString(INSTANCE_ID_KEY, instanceId)
            putString(DEVICE_ID_KEY, deviceId)
            putString(TENANT_ID_KEY, tenantId)
            putString(USERNAME_KEY, username)
            putString(PASSWORD_KEY, password)
            putString(TOKEN_KEY, token)
        }.commit()
    }

    /**
     * Resets every field to the constructor defaults, so isEmpty becomes true. This changes memory
     * only until save() runs.
     */
    internal fun clear() {
        authorizationUrl = null
        registrationUrl = null
        registrationCode = null
        baseUrl = null
        deviceId = null
        instanceId = null
        username = null
        password = null
        tenantId = null
        token = null
        activated = false
        state = NetworkConfigurationState.UNREGISTERED
    }

    /**
     * Feeds the save() log, so username and password go through anonymize and the token prints as
     * prefix(4), six asterisks and suffix(4). The URLs, registrationCode, instanceId, deviceId and
     * tenantId appear as stored.
     */
    override fun toString(): String {
        val anonymizedUsername = username?.anonymize("*", 6, 3)
        val anonymizedPassword = password?.anonymize("*", 2,2)
        val hiddenToken = token?.let { "${it.prefix(4)}******${it.suffix(4)}" }
        return "NgpConfiguration(" +
                "authorizationUrl: $authorizationUrl, " +
                "registrationUrl: $registrationUrl, " +
                "registrationCode: $registrationCode, " +
                "instanceId: $instanceId, " +
                "baseUrl: $baseUrl, " +
                "deviceId: $deviceId, " +
                "tenantId: $tenantId, " +
                "username: $anonymizedUsername, " +
                "password: $anonymizedPassword, " +
                "token: $hiddenToken, " +
                "activated: $activated, " +
                "state: $state)"
    }

    /**
     * The companion is its own scoped component, so load() can reach both preference stores
     * without an existing instance.
     */
    companion object : ScopedKoinComponent {
        /**
         * save() and load() share these keys. Renaming one leaves values stored under the old name
         * unread.
         */
        internal const val AUTHORIZATION_URL_KEY = "ngp.authorizationUrl"
        internal const val REGISTRATION_URL_KEY = "ngp.registrationUrl"
        internal const val REGISTRATION_CODE_KEY = "ngp.registrationCode"
        internal const val INSTANCE_ID_KEY = "ngp.instanceId"
        internal const val STATE_KEY = "ngp.state"
        internal const val ACTIVATED_KEY = "ngp.activated"
        internal const val BASE_URL_KEY = "ngp.baseUrl"
        internal const val DEVICE_ID_KEY = "ngp.deviceId"
        internal const val TENANT_ID_KEY = "ngp.tenantId"
        internal const val USERNAME_KEY = "ngp.username"
        internal const val PASSWORD_KEY = "ngp.password"
        internal const val TOKEN_KEY = "ngp.token"

        override val scope: Scope
            get() = DriveKitDependencies.getDriveKitScope()

        /**
         * Missing keys fall back to a fresh instance's defaults (null and false). A missing state
         * falls back to UNREGISTERED's raw value, which NetworkConfigurationState.from maps back.
         * With nothing stored, the result is empty by isEmpty.
         */
        fun load(): NgpConfiguration {
            val defaults = NgpConfiguration()

            val plainPrefs: SharedPreferences = scope.get(DriveKitDependencies.PLAIN_QUALIFIER)
            val authorizationUrl = plainPrefs.getString(AUTHORIZATION_URL_KEY, defaults.authorizationUrl)
            val registrationUrl = plainPrefs.getString(REGISTRATION_URL_KEY, defaults.registrationUrl)
            val activated = plainPrefs.getBoolean(ACTIVATED_KEY, defaults.activated)
            val baseUrl = plainPrefs.getString(BASE_URL_KEY, defaults.baseUrl)
            val state = NetworkConfigurationState.from(plainPrefs.getInt(STATE_KEY, NetworkConfigurationState.UNREGISTERED.rawValue))

            val securePrefs:SharedPreferences = scope.get(DriveKitDependencies.SECURE_QUALIFIER)
            val registrationCode = securePrefs.getString(REGISTRATION_CODE_KEY, defaults.registrationCode)
            val instanceId = securePrefs.getString(INSTANCE_ID_KEY, defaults.instanceId)
            val deviceId = securePrefs.getString(DEVICE_ID_KEY, defaults.deviceId)
            val tenantId = securePrefs.getString(TENANT_ID_KEY, defaults.tenantId)
            val username = securePrefs.getString(USERNAME_KEY, defaults.username)
            val password = securePrefs.getString(PASSWORD_KEY, defaults.password)
            val token = securePrefs.getString(TOKEN_KEY, defaults.token)

            return NgpConfiguration(
                authorizationUrl = authorizationUrl,
                registrationUrl = registrationUrl,
                activated = activated,
                baseUrl = baseUrl,
                state = state,
                registrationCode = registrationCode,
                instanceId = instanceId,
                deviceId = deviceId,
                tenantId = tenantId,
                username = username,
                password = password,
                token = token )
        }
    }
}
