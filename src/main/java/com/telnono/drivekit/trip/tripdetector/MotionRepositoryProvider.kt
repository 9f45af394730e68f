package com.telnono.drivekit.trip.tripdetector

import com.telnono.drivekit.bluetooth.rootScope
import com.telnono.drivekit.storage.repository.MotionRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup of the MotionRepository, resolved on each call and never at construction. A scoped
 * component wins over the root scope, so scoped overrides take effect.
 */
class MotionRepositoryProvider(val component: KoinComponent, val qualifier: Qualifier?, val parameters: ParametersDefinition?) : () -> MotionRepository {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): MotionRepository =
        if (component is KoinScopeComponent)
            component.scope.get(qualifier, parameters)
        else
            rootScope(component).get(qualifier, parameters)
}
