package com.telnono.drivekit

import android.content.Context
import android.content.SharedPreferences
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment

/**
 * A fresh DriveKit scope over the test's application, holding [definitions] and plain preferences.
 */
object DriveKitTestScope {
    fun load(definitions: ScopeDSL.() -> Unit): Scope {
        DriveKitDependencies.closeScope()
        DriveKitDependencies.setAndroidContext(RuntimeEnvironment.getApplication())
        val module = module {
            scope(TypeQualifier(DriveKit::class)) {
                scoped<SharedPreferences>(DriveKitDependencies.PLAIN_QUALIFIER) {
                    get<Context>().getSharedPreferences("plain", Context.MODE_PRIVATE)
                }
                definitions()
            }
        }
        DriveKitDependencies.getKoin().loadModules(listOf(module), allowOverride = true)
        return DriveKitDependencies.getDriveKitScope()
    }
}
