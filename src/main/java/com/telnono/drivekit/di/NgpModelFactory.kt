/*
 * Koin definition that ignores both arguments and returns a new NgpEventMapper on every
 * invocation.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal data object NgpModelFactory : (Scope, ParametersHolder) -> NgpEventMapper {
    override fun invoke(p1: Scope, p2: ParametersHolder): NgpEventMapper {
        return NgpEventMapper()
    }
}
