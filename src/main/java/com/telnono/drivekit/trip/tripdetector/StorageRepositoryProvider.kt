package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.repository.StorageRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolution is deferred to first use. It comes from the component's own scope when it has one,
 * otherwise from the root scope.
 */
fun injectStorageRepository(component: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Lazy<StorageRepository> =
    lazy {
        if (component is KoinScopeComponent) {
            component.scope.get<StorageRepository>(qualifier, parameters)
        } else {
            component.rootScope().get<StorageRepository>(qualifier, parameters)
        }
    }
