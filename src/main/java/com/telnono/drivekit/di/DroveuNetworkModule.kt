/*
 * Registers the Droveu network stack inside the scope named after DriveKit, so each such scope
 * holds one client, one model mapper, one network service and one NtpClient. Consumers that ask
 * for NetworkService receive the DroveuNetworkService, because that is the type it is bound to.
 * The nested factory objects have Koin's definition shape, a function from Scope and
 * ParametersHolder to the instance. Each builds its object with a no-argument constructor.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.common.NtpClient
import com.telnono.drivekit.network.implementation.droveu.DroveuClient
import com.telnono.drivekit.network.implementation.droveu.DroveuNetworkService
import com.telnono.drivekit.network.implementation.droveu.model.DroveuModelMapper
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind

internal object DroveuNetworkModule {
    fun Module.defineModule() {
        scope(named<DriveKit>()) {
            scoped<DroveuClient>(definition = DroveuClientFactory) bind DroveuClient::class
            scoped<DroveuModelMapper>(definition = DroveuModelFactory) bind DroveuModelMapper::class
            scoped<DroveuNetworkService>(definition = DroveuNetworkServiceFactory) bind NetworkService::class
            // Lambda definition rather than a factory object; it resolves only by its own type.
            scoped { NtpClient() }
        }
    }

    object DroveuClientFactory : Function2<Scope, ParametersHolder, DroveuClient> {
        override fun invoke(p1: Scope, p2: ParametersHolder): DroveuClient {
            return DroveuClient()
        }
    }

    object DroveuModelFactory : Function2<Scope, ParametersHolder, DroveuModelMapper> {
        override fun invoke(p1: Scope, p2: ParametersHolder): DroveuModelMapper {
            return DroveuModelMapper()
        }
    }

    object DroveuNetworkServiceFactory : Function2<Scope, ParametersHolder, DroveuNetworkService> {
        override fun invoke(p1: Scope, p2: ParametersHolder): DroveuNetworkService {
            return DroveuNetworkService()
        }
    }
}
