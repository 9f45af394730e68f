/*
 * Registers the NGP client and event mapper, plus the DriverMate service, in the DriveKit scope,
 * keeping one instance of each per scope along with an NtpClient. The DriverMate service is bound
 * to NetworkService, so code asking for that interface gets it. The definitions are singleton
 * objects of Koin's definition shape that ignore the scope and parameters and call no-argument
 * constructors.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.common.NtpClient
import com.telnono.drivekit.network.implementation.drivermate.DriverMateService
import com.telnono.drivekit.network.implementation.ngp.NgpClient
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import com.telnono.drivekit.shared.DriveKit
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind

internal object NgpNetworkModule {

    fun Module.defineModule() {
        scope(named<DriveKit>()) {
            scoped<NgpClient>(definition = NgpServiceFactory) bind NgpClient::class
            scoped<NgpEventMapper>(definition = NgpModelFactory) bind NgpEventMapper::class
            // This is the only entry here bound to NetworkService; the other scoped types resolve
            // just by their own class.
            scoped<DriverMateService>(definition = DrivermateNetworkFactory) bind NetworkService::class
            scoped { NtpClient() }
        }
    }

    object NgpServiceFactory : Function2<Scope, ParametersHolder, NgpClient> {
        override fun invoke(p1: Scope, p2: ParametersHolder): NgpClient {
            return NgpClient()
        }
    }

    object NgpModelFactory : Function2<Scope, ParametersHolder, NgpEventMapper> {
        override fun invoke(p1: Scope, p2: ParametersHolder): NgpEventMapper {
            return NgpEventMapper()
        }
    }

    object DrivermateNetworkFactory : Function2<Scope, ParametersHolder, DriverMateService> {
        override fun invoke(p1: Scope, p2: ParametersHolder): DriverMateService {
            return DriverMateService()
        }
    }
}
