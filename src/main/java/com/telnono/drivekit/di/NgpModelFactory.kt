package com.telnono.drivekit.di

import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One shared factory instance, created lazily on first access.
 */
internal val ngpModelFactory: NgpModelFactory by lazy { NgpModelFactory() }

internal class NgpModelFactory : (Scope, ParametersHolder) -> NgpEventMapper {

    /**
     * Uses neither scope nor parameters. Each call builds a new NgpEventMapper.
     */
    override fun invoke(
        _scope: Scope,
        _parameters: ParametersHolder
    ): NgpEventMapper = NgpEventMapper()

}
