package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.repository.EventRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the EventRepository, resolved on each call and never at construction. A missing
 * binding fails at invoke time, not when this provider is built.
 */
class EventRepositoryProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> EventRepository {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): EventRepository =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
