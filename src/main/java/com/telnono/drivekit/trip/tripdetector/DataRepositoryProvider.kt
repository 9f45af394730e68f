package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.repository.CrashRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lookup happens lazily, on first access. Scoped components use their own scope; all others fall
 * back to the root scope.
 */
fun injectCrashRepository(component: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Lazy<CrashRepository> =
    lazy {
        if (component is KoinScopeComponent) {
            component.scope.get<CrashRepository>(qualifier, parameters)
        } else {
            component.rootScope().get<CrashRepository>(qualifier, parameters)
        }
    }
