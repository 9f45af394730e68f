/*
 * Koin definition function that opens the encrypted "com.telnono.drivekit.secure" preferences
 * file. It gets a Context from the scope, then a Keystore-backed master key, and hands both to
 * EncryptedSharedPreferences.
 */
package com.telnono.drivekit.di

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal data object SecurePreferencesFactory : (Scope, ParametersHolder) -> SharedPreferences {
    override fun invoke(p1: Scope, p2: ParametersHolder): SharedPreferences {

        val context = p1.get<Context>()
        // Builds or reuses the master key under the library's default alias with the AES256_GCM
        // scheme.
        val mainKey = MasterKey.Builder(
            context,
            MasterKey.DEFAULT_MASTER_KEY_ALIAS
        ).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

        // Preference names use deterministic AES256_SIV so that lookups by name still match.
        // Values use AES256_GCM. PreferencesModule registers this as a factory, so this runs on
        // every resolution.
        return EncryptedSharedPreferences.create(
            context,
            "com.telnono.drivekit.secure",
            mainKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
