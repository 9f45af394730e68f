/*
 * Registers two SharedPreferences definitions in the DriveKit scope of the given Koin module, one
 * plain and one encrypted.
 */
package com.telnono.drivekit.di

import android.content.SharedPreferences
import com.telnono.drivekit.shared.DriveKit
import org.koin.dsl.bind

object PreferencesModule {

    fun defineModule(module: org.koin.core.module.Module) {
        module.apply { scope<DriveKit> {
            // The two definitions share a type, so callers must pass one of the two qualifiers. As
            // factories, they call their builder on every resolution.
            factory<SharedPreferences>(qualifier = DriveKitDependencies.PLAIN_QUALIFIER, definition = PlainPreferencesFactory) bind SharedPreferences::class
            factory<SharedPreferences>(qualifier = DriveKitDependencies.SECURE_QUALIFIER, definition = SecurePreferencesFactory) bind SharedPreferences::class
        } }
    }
}
