/*
 * Adds the network pieces to the DriveKit scope of the given Koin module: NgpClient,
 * NgpEventMapper, NgpNetworkService and NtpClient. Each is scoped, so one DriveKit scope instance
 * holds one of each.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.network.NetworkService
import com.telnono.drivekit.network.common.NtpClient
import com.telnono.drivekit.network.implementation.ngp.NgpClient
import com.telnono.drivekit.network.implementation.ngp.NgpNetworkService
import com.telnono.drivekit.network.implementation.ngp.model.NgpEventMapper
import com.telnono.drivekit.shared.DriveKit
import org.koin.dsl.bind

object NgpNetworkModule2 {

    fun defineModule(module: org.koin.core.module.Module) {
        module.apply { scope<DriveKit> {
            scoped<NgpClient>(definition = NgpClientFactory) bind NgpClient::class
            scoped<NgpEventMapper>(definition = NgpModelFactory) bind NgpEventMapper::class
            // Because of this bind, a request for NetworkService resolves to this
            // NgpNetworkService.
            scoped<NgpNetworkService>(definition = NgpNetworkServiceFactory) bind NetworkService::class
            // NtpClient has no factory object and is built inline, resolvable only by its own
            // type.
            scoped { NtpClient() }
        } }
    }
}
