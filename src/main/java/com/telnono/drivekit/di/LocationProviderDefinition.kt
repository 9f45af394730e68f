/*
 * Picks a location manager from the device capabilities when Koin invokes this definition. It uses
 * the same precedence as geofencing: Play Services first, then HMS, then the legacy fallback.
 */
package com.telnono.drivekit.di

import com.telnono.drivekit.location.implementation.FusedLocationManager
import com.telnono.drivekit.location.implementation.HmsLocationManager
import com.telnono.drivekit.location.implementation.LegacyLocationManager
import com.telnono.drivekit.utils.DeviceCapabilities
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Because the result is typed Any, code that resolves it gets no common location-manager type and
 * has to cast.
 */
internal object LocationProviderDefinition : (Scope, ParametersHolder) -> Any {
    /**
     * Provides the location manager matching the device capabilities.
     *
     * @see [LegacyLocationManager]
     * @see [FusedLocationManager]
     * @see [HmsLocationManager]
     */
    override operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder
    ): Any = when {
        DeviceCapabilities.hasPlayServices() -> FusedLocationManager()
        DeviceCapabilities.hasHms() -> HmsLocationManager()
        else -> LegacyLocationManager()
    }
}
