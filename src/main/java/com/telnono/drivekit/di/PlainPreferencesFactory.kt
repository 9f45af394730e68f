/*
 * Koin definition function that opens the app's plain "com.telnono.drivekit" SharedPreferences
 * file, using a Context taken from the scope.
 */
package com.telnono.drivekit.di

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal data object PlainPreferencesFactory : (Scope, ParametersHolder) -> SharedPreferences {
    override fun invoke(p1: Scope, p2: ParametersHolder): SharedPreferences {
        // A Context must be resolvable from this scope; if it is not, Koin's get throws.
        // MODE_PRIVATE limits the file to the calling app.
        return p1.get<Context>().getSharedPreferences(
            "com.telnono.drivekit",
            Context.MODE_PRIVATE
        )
    }
}
